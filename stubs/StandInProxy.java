/*
 * Stand-in for the proxy program, which no package registry serves. It does the host's part and
 * no more: it loads every jar in ./plugins through the API's real PluginManager, and plays
 * players, the console and a scheduler from lines on standard input. It opens no network port
 * and speaks no game protocol.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.TabCompleteEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

/**
 * Reads one action a line: {@code join <name> <server> [permission ...]}, {@code quit <name>},
 * {@code <name> /<command line>}, {@code console /<command line>} and
 * {@code tab <name> <cursor text>}. Every message sent to a player or the console is printed as
 * {@code [name] <legacy text>}. When the input ends, each plug-in's onDisable runs.
 */
public final class StandInProxy extends ProxyServer {

	private final Logger logger = Logger.getLogger("StandInProxy");
	private final PluginManager pluginManager;
	/**
	 * Names are looked up case-sensitively in this map, while BungeeCord matches player names
	 * regardless of case. So getPlayer("bob") finds no one here.
	 */
	private final Map<String, ProxiedPlayer> players = new LinkedHashMap<>();
	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(task -> {
		Thread thread = new Thread(task, "StandInProxy scheduler");
		thread.setDaemon(true);
		return thread;
	});
	private final TaskScheduler scheduler = fake(TaskScheduler.class, (self, method, args) -> {
		// Only the one-shot, delayed schedule is passed on; repeating schedules, runAsync and
		// cancel do nothing here, unlike BungeeCord's scheduler.
		if (method.getName().equals("schedule") && args.length == 4) {
			executor.schedule((Runnable) args[1], (Long) args[2], (TimeUnit) args[3]);
		}
		return null;
	});
	private final CommandSender console = sender(CommandSender.class, "CONSOLE", null, null);

	private StandInProxy() {
		ProxyServer.setInstance(this);
		pluginManager = new PluginManager(this);
	}

	public static void main(String[] args) throws Exception {
		StandInProxy proxy = new StandInProxy();
		PluginManager manager = proxy.pluginManager;
		manager.detectPlugins(new File("plugins"));
		manager.loadPlugins();
		manager.enablePlugins();
		System.out.println("Ready.");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			proxy.handle(line.trim());
		}
		for (Plugin plugin : manager.getPlugins()) {
			try {
				plugin.onDisable();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		System.out.println();
		System.out.println("Stopped.");
		System.exit(0);
	}

	private void handle(String line) {
		if (line.isEmpty()) {
			return;
		}
		String[] words = line.split(" ");
		if (words[0].equals("join") && words.length >= 3) {
			Set<String> permissions = new HashSet<>(Arrays.asList(words).subList(3, words.length));
			players.put(words[1], sender(ProxiedPlayer.class, words[1], words[2], permissions));
		} else if (words[0].equals("quit") && words.length == 2) {
			players.remove(words[1]);
		} else if (words[0].equals("tab") && words.length >= 3 && players.containsKey(words[1])) {
			ProxiedPlayer player = players.get(words[1]);
			String cursor = line.substring(line.indexOf(' ', 4) + 1);
			TabCompleteEvent event = new TabCompleteEvent(player, player.getServer(), cursor, new ArrayList<>());
			pluginManager.callEvent(event);
			System.out.println("[" + player.getName() + "] suggestions: " + event.getSuggestions());
		} else if (words.length >= 2 && words[1].startsWith("/")) {
			CommandSender sender = words[0].equals("console") ? console : players.get(words[0]);
			String command = line.substring(line.indexOf('/') + 1);
			if (sender == null) {
				System.out.println("No player " + words[0] + " has joined.");
			} else if (!pluginManager.dispatchCommand(sender, command)) {
				System.out.println("[" + sender.getName() + "] Unknown command: /" + command);
			}
		} else {
			System.out.println("Unknown action: " + line);
		}
	}

	/**
	 * A player or the console: its name, a UUID fixed by the name, the permissions of its join
	 * line, its server, and messages printed as [name] text.
	 */
	private static <T extends CommandSender> T sender(Class<T> type, String name, String server, Set<String> permissions) {
		UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
		ServerInfo info = fake(ServerInfo.class, (self, method, args) -> method.getName().equals("getName") ? server : null);
		Server connection = fake(Server.class, (self, method, args) -> method.getName().equals("getInfo") ? info : null);
		return fake(type, (self, method, args) -> {
			switch (method.getName()) {
			case "getName":
			case "toString":
				return name;
			case "getUniqueId":
				return uuid;
			case "hasPermission":
				return permissions == null || permissions.contains(args[0]);
			case "getServer":
				return connection;
			case "sendMessage":
			case "sendMessages":
				for (Object arg : args) {
					if (arg instanceof String) {
						System.out.println("[" + name + "] " + arg);
					} else if (arg instanceof String[]) {
						for (String text : (String[]) arg) {
							System.out.println("[" + name + "] " + text);
						}
					} else if (arg instanceof BaseComponent) {
						System.out.println("[" + name + "] " + ((BaseComponent) arg).toLegacyText());
					} else if (arg instanceof BaseComponent[]) {
						System.out.println("[" + name + "] " + BaseComponent.toLegacyText((BaseComponent[]) arg));
					}
				}
				return null;
			default:
				return null;
			}
		});
	}

	/**
	 * An object of the interface whose calls go to the handler; equals and hashCode are those of
	 * the object itself, and primitive results the handler leaves out are false or 0.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T fake(Class<T> type, InvocationHandler handler) {
		return (T) Proxy.newProxyInstance(StandInProxy.class.getClassLoader(), new Class<?>[] { type }, (self, method, args) -> {
			if (method.getName().equals("equals") && args.length == 1) {
				return self == args[0];
			}
			if (method.getName().equals("hashCode") && method.getParameterCount() == 0) {
				return System.identityHashCode(self);
			}
			Object result = handler.invoke(self, method, args == null ? new Object[0] : args);
			if (result == null && method.getReturnType() == boolean.class) {
				return false;
			}
			if (result == null && method.getReturnType().isPrimitive() && method.getReturnType() != void.class) {
				return 0;
			}
			return result;
		});
	}

	@Override
	public Collection<ProxiedPlayer> getPlayers() {
		return Collections.unmodifiableCollection(new ArrayList<>(players.values()));
	}

	@Override
	public ProxiedPlayer getPlayer(String name) {
		return players.get(name);
	}

	@Override
	public ProxiedPlayer getPlayer(UUID uuid) {
		for (ProxiedPlayer player : players.values()) {
			if (player.getUniqueId().equals(uuid)) {
				return player;
			}
		}
		return null;
	}

	@Override
	public PluginManager getPluginManager() {
		return pluginManager;
	}

	@Override
	public TaskScheduler getScheduler() {
		return scheduler;
	}

	@Override
	public CommandSender getConsole() {
		return console;
	}

	@Override
	public Logger getLogger() {
		return logger;
	}

	@Override
	public Collection<String> getDisabledCommands() {
		return Collections.emptyList();
	}

	@Override
	public File getPluginsFolder() {
		return new File("plugins");
	}

	@Override
	public int getOnlineCount() {
		return players.size();
	}

	@Override
	public ProxyConfig getConfig() {
		// Every setting false, 0 or null: commands are not logged.
		return fake(ProxyConfig.class, (self, method, args) -> null);
	}

	@Override
	public String getName() {
		return "StandInProxy";
	}

	@Override
	public String getVersion() {
		return "stand-in";
	}

	// What follows is not called by the plug-in: the stand-in leaves it trivial.

	@Override
	public String getTranslation(String name, Object... args) {
		return name;
	}

	@Override
	public Map<String, ServerInfo> getServers() {
		// Always empty here; BungeeCord returns the servers from its configuration.
		return Collections.emptyMap();
	}

	@Override
	public ServerInfo getServerInfo(String name) {
		// Always null here, even for a server a player is on; BungeeCord returns the configured
		// server.
		return null;
	}

	@Override
	public ConfigurationAdapter getConfigurationAdapter() {
		return null;
	}

	@Override
	public void setConfigurationAdapter(ConfigurationAdapter adapter) {
	}

	@Override
	public ReconnectHandler getReconnectHandler() {
		return null;
	}

	@Override
	public void setReconnectHandler(ReconnectHandler handler) {
	}

	/**
	 * Does nothing here, whereas BungeeCord shuts the proxy down.
	 */
	@Override
	public void stop() {
	}

	@Override
	public void stop(String reason) {
	}

	@Override
	public void registerChannel(String channel) {
	}

	@Override
	public void unregisterChannel(String channel) {
	}

	@Override
	public Collection<String> getChannels() {
		return Collections.emptyList();
	}

	@Override
	public String getGameVersion() {
		return "";
	}

	@Override
	public int getProtocolVersion() {
		return 0;
	}

	@Override
	public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
		return null;
	}

	@Override
	public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
		return null;
	}

	/**
	 * Does nothing here; BungeeCord sends the message to every online player and the console.
	 */
	@Override
	public void broadcast(String message) {
	}

	@Override
	public void broadcast(BaseComponent... message) {
	}

	@Override
	public void broadcast(BaseComponent message) {
	}


	@Override
	public Collection<ProxiedPlayer> matchPlayer(String partialName) {
		// Always empty here; BungeeCord returns the online players whose names match the given
		// text.
		return Collections.emptyList();
	}

	@Override
	public Title createTitle() {
		return null;
	}

	@Override
	public Unsafe unsafe() {
		return null;
	}
}
