/*
 * Supplies the database connection settings from the configuration held by Main.config. Intialize
 * fills in defaults and saves, and the getters read the live configuration on every call.
 */
package me.elveTix.UltimateReporter.util;

import me.elveTix.UltimateReporter.Main;

import net.md_5.bungee.config.Configuration;

public class ConfigManager {

	
	@SuppressWarnings("deprecation")
	public static void Intialize() {
		Configuration config = Main.config.getConfiguration();
		
		if (config.getString("host") == null) {
			config.set("host", "localhost");
			config.set("enabled", false);
		}
		
		if (config.getInt("port") == 0) {
			config.set("port", 3306);
			config.set("enabled", false);
		}
		
		if (config.getString("username") == null) {
			config.set("username", "root");
			config.set("enabled", false);
		}
		
		if (config.getString("password") == null) {
			config.set("password", "1234");
			config.set("enabled", false);
		}
		
		if (config.getString("database") == null) {
			config.set("database", "ultimatereporter");
			config.set("enabled", false);
		}
		Main.config.save();
	}
	
	
	public static String getHost() {
		return Main.config.getConfiguration().getString("host");
	}

	public static int getPort() {
		return Main.config.getConfiguration().getInt("port");
	}

	public static String getUsername() {
		return Main.config.getConfiguration().getString("username");
	}

	public static String getPassword() {
		return Main.config.getConfiguration().getString("password");
	}

	public static boolean isEnabled() {
		return Main.config.getConfiguration().getBoolean("enabled");
	}
	
	public static String getDatabase() {
		return Main.config.getConfiguration().getString("database");
	}
	
}
