/*
 * Bootstraps the report plugin on a BungeeCord proxy. On enable it registers the /report command
 * and this class as a listener, loads config.yml, and then either unregisters the command when the
 * config disables the plugin or opens a MySQL connection and creates the reports table if it is
 * missing. Static fields hold state shared with the command package: the connection, the config,
 * pending delete confirmations and report timeouts. onDisable closes the connection only when
 * onEnable opened one, and a tab-complete handler suggests online player names.
 */
package me.elveTix.UltimateReporter;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import me.elveTix.UltimateReporter.command.ReportCommand;
import me.elveTix.UltimateReporter.database.MySqlDatabase;
import me.elveTix.UltimateReporter.report.ConfigLoader;
import me.elveTix.UltimateReporter.report.ConfigSettings;
import me.elveTix.UltimateReporter.report.Report;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.TabCompleteEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

public final class UltimateReporterPlugin extends Plugin implements Listener{

	/**
	 * Null until onEnable connects, and still null when the plugin is disabled or connect()
	 * throws, which is what onDisable tests.
	 */
	public static Connection connection = null;
	public static ConfigLoader config = null;
	/**
	 * Maps an admin's UUID to the report ID waiting for delete confirmation, so there is at most
	 * one pending delete per admin.
	 */
	public static HashMap<UUID, Integer> pendingDeletes = new HashMap<UUID, Integer>();
	/**
	 * UUIDs of players still in their post-report timeout. ReportCommand adds to it after a report
	 * is stored, and the expiry tasks remove entries.
	 */
	public static ArrayList<UUID> reportTimeouts = new ArrayList<UUID>();

	public final void onEnable() {
		// The command is registered before the enabled check so that the disabled branch below can
		// unregister it again.
		ProxyServer.getInstance().getPluginManager().registerCommand(this, new ReportCommand());
		getProxy().getPluginManager().registerListener(this, this);
		
		// A fixed path resolved against the proxy's working directory, not the plugin's data
		// folder.
		config = new ConfigLoader(this, new File("plugins/UltimateReporter/config.yml"));
		ConfigSettings.setDefaults();
		Report.updateMessagesFile();

		if(!ConfigSettings.isEnabled()){
			ProxyServer.getInstance().getPluginManager().unregisterCommands(this);
			System.out.print("\n\nDisabling Reporter, set enabled in the config.yml to true and setup the database!\n\n");
		}else{
			// The port is turned into a String by concatenating it with an empty string, since the
			// constructor takes every setting as text.
			database = new MySqlDatabase(this,
					ConfigSettings.getHost(), 
					ConfigSettings.getPort()+"", 
					ConfigSettings.getDatabase(),
					ConfigSettings.getUsername(), 
					ConfigSettings.getPassword()
					);
			try {
				System.out.print("UltimateReporter Database Connection > Connecting to database...");
				// If connect() throws, connection stays null and onDisable skips closing it.
				connection = database.connect();
				System.out.print("UltimateReporter Database Connection > Connected!");
				
				System.out.print("UltimateReporter Successfully Loaded!");

				/*Create the reports table if missing*/
				try (Statement statement = connection.createStatement()) {
					// Hidden and Answered are varchar columns, and ReportCommand hides a report by
					// writing the text 'true' into Hidden.
					statement.executeUpdate("CREATE TABLE IF NOT EXISTS "+"`reports` (`ID` int(11) NOT NULL AUTO_INCREMENT, `UUID_reporter` varchar(50) DEFAULT NULL, `UUID_victim` varchar(50) DEFAULT NULL, `Nick_reporter` varchar(50) DEFAULT NULL,`Nick_victim` varchar(50) DEFAULT NULL, `Location` varchar(50) DEFAULT NULL, `Comment` varchar(50) DEFAULT NULL,`Answered` varchar(50) DEFAULT NULL, `Hidden` varchar(50) DEFAULT NULL, `Date` timestamp NULL DEFAULT NULL,PRIMARY KEY (`ID`)) ENGINE=InnoDB DEFAULT CHARSET=latin1;");
				}
			} catch (ClassNotFoundException e) {
				System.out.print("UltimateReporter Database Connection > Can't connect to database!");
				e.printStackTrace();
			} catch (SQLException e) {
				System.out.print("UltimateReporter Database Connection > Can't connect to database!");
				e.printStackTrace();
			}
		}
	}

	private MySqlDatabase database = null;

	public final void onDisable() {
		// Mirrors onEnable: when disabled, or when connecting failed, no connection was ever opened.
		if(!ConfigSettings.isEnabled() || connection == null){
			return;
		}
		try {
			System.out.print("UltimateReporter Database Connection > Closing database connection...");
			connection.close();
			System.out.print("UltimateReporter Database Connection > Connection closed!");
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Suggests online names only when no suggestions exist yet, matching the last space-separated
	 * word case-insensitively. "/report st" matches "Steve". A trailing space leaves an empty last
	 * word, so "/report " suggests every online name.
	 */
	@EventHandler(priority = EventPriority.HIGH)
	public void completePlayerNames(TabCompleteEvent event) {
		// HIGH priority runs after lower-priority listeners, so suggestions they already added are
		// left untouched.
		if (!event.getSuggestions().isEmpty()) {
			return;
		}
		String[] split = event.getCursor().split(" ", -1);
		String lastWord = split.length > 0 ? split[split.length - 1] : event
				.getCursor();


		for (ProxiedPlayer player : getProxy().getPlayers()) {
			if (player.getName().toLowerCase().startsWith(lastWord.toLowerCase())) {
				event.getSuggestions().add(player.getName());
			}
		}
	}
	public static String configPath;

	/**
	 * Looks the plugin up by its registered name. ReportCommand passes the result as the owner of
	 * every task it schedules.
	 */
	public static Plugin getPlugin() {
		return ProxyServer.getInstance().getPluginManager().getPlugin("UltimateReporter");
	}
}
