// Stand-in for a Bukkit server: loads the plugin jars in plugins/ by their plugin.yml, runs
// scheduled tasks at 20 ticks a second and reads console lines, all on one thread.
package standin;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server {
	record Registered(JavaPlugin plugin, Command command, String usage) {
	}

	record Task(Runnable task, long due) {
	}

	private final PluginManager pluginManager = new PluginManager();
	private final Set<String> bannedNames = new HashSet<String>();
	private final Set<String> bannedIPs = new HashSet<String>();
	private final Map<String, Registered> commands = new HashMap<String, Registered>();
	private final List<JavaPlugin> plugins = new ArrayList<JavaPlugin>();
	private final List<Task> tasks = new ArrayList<Task>();
	private long ticks;
	private final CommandSender console = new CommandSender() {
		public void sendMessage(String message) {
			System.out.println(message);
		}

		public String getName() {
			return "CONSOLE";
		}
	};

	public static void main(String[] args) throws Exception {
		StandInServer server = new StandInServer();
		File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
		if (jars != null)
			for (File jar : jars)
				server.load(jar.toURI().toURL());
		LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<String>();
		Thread reader = new Thread(() -> {
			Scanner in = new Scanner(System.in);
			while (in.hasNextLine())
				lines.add(in.nextLine());
			lines.add("stop");
		});
		reader.setDaemon(true);
		reader.start();
		long next = System.nanoTime();
		while (true) {
			for (String line; (line = lines.poll()) != null;)
				if (!server.handle(line))
					return;
			server.tick();
			next += 50_000_000;
			Thread.sleep(Math.max(0, (next - System.nanoTime()) / 1_000_000));
		}
	}

	@SuppressWarnings("unchecked")
	public void load(URL jar) throws Exception {
		URLClassLoader loader = new URLClassLoader(new URL[] { jar }, getClass().getClassLoader());
		Map<String, Object> yml;
		try (InputStream in = loader.findResource("plugin.yml").openStream()) {
			yml = new Yaml().load(in);
		}
		JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) yml.get("main")).getDeclaredConstructor().newInstance();
		plugin.init(this, (String) yml.get("name"));
		Map<String, Map<String, Object>> cmds = (Map<String, Map<String, Object>>) yml.get("commands");
		for (String name : cmds.keySet())
			commands.put(name.toLowerCase(), new Registered(plugin, new Command(name), (String) cmds.get(name).getOrDefault("usage", "/<command>")));
		plugins.add(plugin);
		plugin.onEnable();
	}

	// Handles one console line; returns false once the server has stopped.
	public boolean handle(String line) {
		String[] w = line.trim().split("\\s+");
		try {
			if (w[0].equals("stop")) {
				for (JavaPlugin plugin : plugins)
					plugin.onDisable();
				return false;
			} else if (w[0].equals("login"))
				login(w[1], InetAddress.getByName(w[2]), Arrays.asList(w).subList(3, w.length));
			else if (!w[0].isEmpty())
				command(w[0], Arrays.copyOfRange(w, 1, w.length));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	private void login(String name, InetAddress address, List<String> permissions) throws Exception {
		// These logins are refused before any event is fired, so the plugin never counts them.
		// Bukkit instead fires PlayerLoginEvent with the result already set to KICK_BANNED.
		if (bannedNames.contains(name) || bannedIPs.contains(address.getHostAddress())) {
			System.out.println(name + " was refused: You are banned from this server.");
			return;
		}
		// Each player's address gets port 50000, not the connecting port that Bukkit reports.
		PlayerLoginEvent event = new PlayerLoginEvent(new Player(name, new InetSocketAddress(address, 50000), permissions, bannedNames), address);
		pluginManager.callEvent(event);
		if (event.getResult() == PlayerLoginEvent.Result.ALLOWED)
			System.out.println(name + " joined");
		else
			System.out.println(name + " was refused: " + event.getKickMessage());
	}

	private void command(String label, String[] args) {
		Registered r = commands.get(label.toLowerCase());
		if (r == null)
			System.out.println("Unknown command: " + label);
		else if (!r.plugin().onCommand(console, r.command(), label, args))
			System.out.println(r.usage().replace("<command>", label));
	}

	public void tick() {
		ticks++;
		for (Task t : new ArrayList<Task>(tasks))
			if (t.due() <= ticks) {
				tasks.remove(t);
				t.task().run();
			}
	}

	public void schedule(Runnable task, long delay) {
		tasks.add(new Task(task, ticks + delay));
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public void banIP(String address) {
		bannedIPs.add(address);
	}

	/**
	 * This only prints to the console. Bukkit's broadcastMessage also sends the message to players
	 * and returns how many received it.
	 */
	public void broadcastMessage(String message) {
		System.out.println(message);
	}
}
