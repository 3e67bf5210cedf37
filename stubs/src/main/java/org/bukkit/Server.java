// Stand-in for the Bukkit API's Server, with only the members the plugins and the stand-in need.
package org.bukkit;

import org.bukkit.plugin.PluginManager;

public interface Server {
	PluginManager getPluginManager();

	void banIP(String address);

	void broadcastMessage(String message);

	// The stand-in's scheduler: runs the task after the given number of ticks.
	void schedule(Runnable task, long delay);
}
