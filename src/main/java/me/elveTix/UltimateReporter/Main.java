/*
 * Runs as a BungeeCord proxy plugin that registers the /report command and a tab-completion
 * listener, loads the configuration and messages, then opens one MySQL connection if the config
 * enables the plugin. The connection and two static collections are shared with the command class:
 * waiting maps an admin's UUID to the report id awaiting confirmation, and time holds UUIDs of
 * players in their reporting cooldown.
 */
package me.elveTix.UltimateReporter;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import me.elveTix.UltimateReporter.commands.ReportCommand;
import me.elveTix.UltimateReporter.database.MySqlDatabase;
import me.elveTix.UltimateReporter.mysql.Utils;
import me.elveTix.UltimateReporter.report.ConfigLoader;
import me.elveTix.UltimateReporter.util.ConfigManager;
import me.elveTix.UltimateReporter.util.MessageManager;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.TabCompleteEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

public class Main extends Plugin implements Listener {
	
	MySqlDatabase m = null;
	/**
	 * Stays null when the config disables the plugin or connecting throws, which is what the null
	 * check in onDisable relies on.
	 */
	public static Connection c = null;
	
	public static ConfigLoader config = null;
	
	public static HashMap<UUID, Integer> waiting = new HashMap<UUID, Integer>();
	
	public static ArrayList<UUID> time = new ArrayList<UUID>();
	
	
	
	@Override
	public void onEnable() {
		ProxyServer.getInstance().getPluginManager().registerCommand(this, new ReportCommand(this));
		getProxy().getPluginManager().registerListener(this, this);
		
		Main.config = new ConfigLoader(this, new File("plugins/UltimateReporter/config.yml"));
		ConfigManager.Intialize();
		
		
		MessageManager.StartUP();

		// The command is registered before this check, so a disabled plugin unregisters it again
		// and never attempts a database connection.
		if(!ConfigManager.isEnabled()) {
			ProxyServer.getInstance().getPluginManager().unregisterCommands(this);
			System.out.print("\n\nDisabling Reporter, set enabled in the config.yml to true and setup the database!\n\n");
			return;
		}
		
		m = new MySqlDatabase(this, ConfigManager.getHost(), ConfigManager.getPort() + "", ConfigManager.getDatabase(), ConfigManager.getUsername(), ConfigManager.getPassword());
		
		
		try {
			System.out.print("UltimateReporter Database Connection > Connecting to database...");
			c = m.connect();
			System.out.print("UltimateReporter Database Connection > Connected!");
			// Table preparation runs only after a successful connect; either caught exception
			// skips it and leaves c null.
			Utils.PrepareDatabase();
		} catch (ClassNotFoundException e) {
			System.out.print("UltimateReporter Database Connection > Can't connect to database!");
			e.printStackTrace();
		} catch (SQLException e) {
			System.out.print("UltimateReporter Database Connection > Can't connect to database!");
			e.printStackTrace();
		}
	}

	
	
	
	@Override
	public void onDisable() {
		if(!ConfigManager.isEnabled() || c == null) {
			return;
		}
		try {
			System.out.print("UltimateReporter Database Connection > Closing database connection...");
			c.close();
			System.out.print("UltimateReporter Database Connection > Connection closed!");
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * HIGH priority runs after handlers of normal priority, so the emptiness check below sees any
	 * suggestions they already added.
	 */
	@EventHandler(priority = EventPriority.HIGH)
	public void onTab(TabCompleteEvent e) {

	    // Only fills in player names when no other handler suggested anything, and does so for any
	    // command typed through the proxy, not just /report.
	    if(!e.getSuggestions().isEmpty()) {
	      return;
	    }


	    // A limit of -1 keeps trailing empty strings, so "/report " yields a last word of "" and
	    // every online player is suggested, while "/report st" gives "st", matching "Steve"
	    // regardless of case.
	    String[] args = e.getCursor().split(" ", -1);

	    String checked = args.length > 0 ? args[(args.length - 1)] : e.getCursor();
	    checked = checked.toLowerCase();
	    for (ProxiedPlayer player : getProxy().getPlayers()) {
	      if (player.getName().toLowerCase().startsWith(checked)) {
	        e.getSuggestions().add(player.getName());
	      }
	    }
	  }
	
	
	public static Plugin getPlugin() {
		// Finds this plugin by its registered name; the command class passes it as the owner of
		// its scheduled tasks.
		return ProxyServer.getInstance().getPluginManager().getPlugin("UltimateReporter");
	}
	

}
