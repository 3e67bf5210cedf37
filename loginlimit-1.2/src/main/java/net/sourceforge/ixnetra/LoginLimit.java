/*
 * Limits how many players without an exemption permission can log in within a timed window, and
 * IP-bans a name that keeps retrying after being refused. onEnable resets the counters, loads
 * config.dat (writing defaults first if it is absent) and registers the class as a listener. Each
 * login event records the player and passes through checkLogin, whose first counted login
 * schedules a task that clears the count and retry list. Commands report the settings or ban the
 * most recent player to attempt a login.
 */
package net.sourceforge.ixnetra;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public final class LoginLimit extends JavaPlugin implements Listener {
	private double version = 1.2;
	/**
	 * Non-exempt logins in the current window, refused ones included; zeroed by the reset task.
	 */
	private int logins;
	private int maxLogins;
	private ArrayList<Plyr> players;
	private int timeout;
	private int maxReattempts;
	private String node;
	/**
	 * True while a reset task is pending, so later logins in the window do not schedule another.
	 */
	private boolean timeStarted;
	private boolean printReset;
	/**
	 * Last player to attempt a login, exempt or refused alike; banlast acts on it.
	 */
	private Player latest;
	private File config = new File("plugins/LoginLimit/config.dat");
	boolean allowed;

	@Override
	public void onEnable(){
		getLogger().info("LoginLimit v" + version + " has been enabled.");
		getLogger().info("Configuration location: " + config.getPath());
		logins = 0;
		timeStarted = false;
		players = new ArrayList<Plyr>();
		try {
			getConfiguration();
		} catch (IOException e) {
			getLogger().info("An error occured while reading the configuration file [config.dat]");
			e.printStackTrace();
		}
		PluginManager pm = getServer().getPluginManager();

		pm.registerEvents(this, this);
	}

	@Override
	public void onDisable(){
		getLogger().info("LoginLimit v" + version + " has been disabled.");
	}
	
	private void getConfiguration() throws IOException{
		String inputLine;
		
		if(!config.getParentFile().exists()){
			config.getParentFile().mkdirs();
		}
		
		// createNewFile returns true only when no file existed, so defaults are written once and
		// then read back below.
		if(config.createNewFile()) {
			writeConfig();
		}
		
		//read config file
		try (BufferedReader input = new BufferedReader(new FileReader(config))) {
			while ((inputLine = input.readLine()) != null){
				// Blank lines and lines starting with '#' are skipped; any other line needs a
				// colon or substring throws.
				if(inputLine.isEmpty() || inputLine.charAt(0) == '#')
					continue;
				else{
					String label = inputLine.substring(0, inputLine.indexOf(":"));
					// The value starts two characters after the colon, so entries use ": " as
					// separator; unknown labels are ignored.
					String param = inputLine.substring(inputLine.indexOf(":") + 2);
					
					if(label.equals("max logins"))
						maxLogins = Integer.parseInt(param);
					
					if(label.equals("max reattempts"))
						maxReattempts = Integer.parseInt(param);
					
					if(label.equals("timeout"))
						timeout = Integer.parseInt(param);
					
					if(label.equals("permission node"))
						node = param;
					
					if(label.equals("print reset"))
						printReset = Boolean.parseBoolean(param);
				}
			}
		}
	}

	private void writeConfig() throws IOException{
		//write config file to defaults
		BufferedWriter output = new BufferedWriter(new FileWriter(config));
		output.write("#The maximum number of limited logins before blocking");
		output.newLine();
		output.write("max logins: 2");
		output.newLine();
		output.write("#The maximum number of login reattempts before banning player");
		output.newLine();
		output.write("max reattempts: 3");
		output.newLine();
		output.write("#The timeout in seconds before more limited players can join");
		output.newLine();
		output.write("timeout: 30");
		output.newLine();
		output.write("#Prints to console whenever the limit timeout resets if true");
		output.newLine();
		output.write("print reset: true");
		output.newLine();
		output.write("#Permission node that exempts players (recommended: do not change)");
		output.newLine();
		output.write("permission node: LoginLimit.user");
		getLogger().info("Generating config.dat in directory: " + config.getPath());
		output.close();
	}

	@EventHandler
	public void onPlayerLogin(final PlayerLoginEvent event){
		latest = event.getPlayer();
		// Holding the node exempts the player from counting; the result reaches checkLogin through
		// the field.
		allowed = event.getPlayer().hasPermission(node);
		checkLogin(event);
	}
	
	public void checkLogin(PlayerLoginEvent event){
		if(!allowed){
			logins++;
			// With max logins 2, the first two non-exempt logins in a window pass and every later
			// one is refused.
			if (logins > maxLogins) {
				event.disallow(PlayerLoginEvent.Result.KICK_OTHER, "Too many server logins, please wait for " + timeout + " seconds before logging in.");
				
				// A name already refused gains one retry per attempt; with max reattempts 3 its
				// count reaches 4 on the fourth retry, which bans the IP.
				for(Plyr p : players){
					if(p.getName().equals(event.getPlayer().getName())){
						p.increment();
						//ban player if over max reattempts
						if(p.getCount() > maxReattempts){
							getServer().banIP(event.getAddress().getHostAddress());
						}
						// The timer is already pending here, since the earlier refusal that
						// created this entry fell through to start it.
						return;
					}
				}
				// A first refusal records the name with count zero.
				players.add(new Plyr(event.getPlayer().getName()));
			}
			//start timer only if not already started
			if(!timeStarted){
				// Ticks run at 20 per second, so timeout 30 waits 600 ticks; the window is fixed
				// from its first counted login.
				new BukkitRunnable() {
					@Override
					public void run() {
						logins = 0;
						players = new ArrayList<Plyr>();
						timeStarted = false;
						if(printReset)
							getLogger().info("LoginLimit time reset");
					}
				}.runTaskLater(this, 20 * timeout);
				timeStarted = true;
			}
		}
	}
	
	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args){
		if(cmd.getName().equalsIgnoreCase("LoginLimit")){
			sender.sendMessage("LoginLimit version: " + version);
			return true;
		} else if(cmd.getName().equalsIgnoreCase("logins")){
			sender.sendMessage("Current number of tracked logins: " + logins);
			sender.sendMessage("Maximum number of logins allowed: " + maxLogins);
			sender.sendMessage("Maximum number of reattempts allowed: " + maxReattempts);
			sender.sendMessage("Current login reset timeout: " + timeout);
			sender.sendMessage("Permission node to bypass: " + node);
			return true;
		} else if(cmd.getName().equalsIgnoreCase("banlast")){
			// Exactly one argument, ip or name, is accepted; none or any other word returns false.
			if(args.length > 1)
				sender.sendMessage("Too many arguments");
			else if(args.length == 0)
				return false;
			else if(latest == null)
				sender.sendMessage("No player has logged in yet");
			else if(args[0].equals("ip")){
				getServer().banIP(latest.getAddress().getAddress().getHostAddress());
				getServer().broadcastMessage(sender.getName() + " has ip banned " + latest.getName());
				return true;
			} else if(args[0].equals("name")){
				latest.setBanned(true);
				getServer().broadcastMessage(sender.getName() + " has banned " + latest.getName());
				return true;
			}
		}
		return false;
	}
}
