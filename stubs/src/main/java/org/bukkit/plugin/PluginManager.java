// Stand-in for the Bukkit API's PluginManager: keeps the listeners and hands events to them.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PluginManager {
	private final List<Listener> listeners = new ArrayList<Listener>();

	public void registerEvents(Listener listener, Plugin plugin) {
		listeners.add(listener);
	}

	// Calls each @EventHandler method whose parameter takes the event.
	public void callEvent(Object event) throws Exception {
		for (Listener listener : listeners)
			for (Method m : listener.getClass().getMethods())
				if (m.isAnnotationPresent(EventHandler.class) && m.getParameterTypes()[0].isInstance(event))
					m.invoke(listener, event);
	}
}
