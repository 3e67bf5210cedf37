/*
 * Bukkit plugin that rate-limits logins by players lacking a permission node, using one shared
 * counter for the whole server per time window. onEnable resets the state, reads config.dat and
 * then registers the login handler. The first counted login schedules a task that clears the
 * counter and the per-name repeat list after the timeout. Names refused again in the same window
 * are IP-banned once their repeat count passes max reattempts. Commands report the version and
 * current settings.
 */
package net.sourceforge.ixnetra;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public final class LoginLimit extends JavaPlugin implements Listener {
	private double version = 0.3;
	private int logins;
	private int maxLogins = 2;
	private ArrayList<Plyr> players;
	private int timeout = 30;
	private int maxReattempts = 3;
	private String node = "LoginLimit.user";
	private boolean timeStarted;
	private boolean printReset = true;
	public void onEnable() {
		getLogger().info("LoginLimit v" + version + " has been enabled.");
		logins = 0;
		timeStarted = false;
		players = new ArrayList<Plyr>();
		// If reading fails, unset settings keep the defaults above.
		try {
			getConfiguration();
		} catch (IOException e) {
			getLogger().info("An error occured while reading the configuration file [config.dat]");
			e.printStackTrace();
		}
		getServer().getPluginManager().registerEvents(this, this);
	}
	public void onDisable() {
		getLogger().info("LoginLimit v" + version + " has been disabled.");
	}
	private void getConfiguration() throws IOException {
		// The relative path resolves against the server's working directory, not the plugin
		// folder.
		try (BufferedReader input = new BufferedReader(new FileReader(new File("config.dat")))) {
			String inputLine;
			while ((inputLine = input.readLine()) != null) {
				if (inputLine.isEmpty() || inputLine.charAt(0) == '#') {
					continue;
				} else {
					// Lines must read "label: value" with one space after the colon, e.g.
					// "timeout: 60" gives label "timeout" and parameter "60"; unmatched labels are
					// ignored.
					String label = inputLine.substring(0,inputLine.indexOf(":"));
					String parameter = inputLine.substring(inputLine.indexOf(":")+2);
					if (label.equals("max logins")) {
						maxLogins = Integer.parseInt(parameter);
					}
					if (label.equals("max reattempts")) {
						maxReattempts = Integer.parseInt(parameter);
					}
					if (label.equals("timeout")) {
						timeout = Integer.parseInt(parameter);
					}
					if (label.equals("permission node")) {
						node = parameter;
					}
					if (label.equals("print reset")) {
						printReset = Boolean.parseBoolean(parameter);
					}
				}
			}
		}
	}
	@EventHandler
	public void onPlayerLogin(PlayerLoginEvent event) {
		// Holders of the node are never counted or refused.
		if (!event.getPlayer().hasPermission(node)) {
			logins++;
			// Refused attempts still count, so with max logins 5 the sixth attempt in a window and
			// every later one is refused.
			if (logins > maxLogins) {
				event.disallow(PlayerLoginEvent.Result.KICK_OTHER, "Too many server logins, please wait for " + timeout + " seconds before logging in.");
				// A name's first refusal only adds it to the list; later refusals of that name
				// increment its count and return early.
				for (Plyr p : players) {
					if (p.getName().equals(event.getPlayer().getName())) {
						p.increment();
						if (p.getCount() > maxReattempts) {
							// The ban targets the connecting address, not the player name.
							getServer().banIP(event.getAddress().getHostAddress());
						}
						return;
					}
				}
				players.add(new Plyr(event.getPlayer().getName()));
			}
			if (!timeStarted) {
				// Reset the login counters once the timeout (in seconds) has passed
				new BukkitRunnable() {
					// Runs on the main server thread, so resetting the fields here does not race
					// the login handler.
					public void run() {
						logins = 0;
						players = new ArrayList<Plyr>();
						timeStarted = false;
						if (printReset) {
							getLogger().info("LoginLimit time reset");
						}
					}
				}.runTaskLater(this, 20*timeout);
				// Set after scheduling so only one reset task is pending per window.
				timeStarted = true;
			}
		}
	}
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (cmd.getName().equalsIgnoreCase("LoginLimit")) {
            sender.sendMessage("LoginLimit version: " + version);
            return true;
        } else if (cmd.getName().equalsIgnoreCase("logins")) {
        	sender.sendMessage("Current number of tracked logins: " + logins);
        	sender.sendMessage("Maximum number of logins allowed: " + maxLogins);
        	sender.sendMessage("Maximum number of reattempts allowed: " + maxReattempts);
        	sender.sendMessage("Current login reset timeout: " + timeout);
        	sender.sendMessage("Permission node to bypass: " + node);
        	return true;
        } else {
        	// Returning false lets Bukkit show the command's usage text.
        	return false;
        }
	}
}
