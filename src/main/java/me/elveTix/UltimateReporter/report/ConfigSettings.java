/*
 * Reads the plugin's database and cooldown settings from the shared configuration held by
 * UltimateReporterPlugin.config. setDefaults fills in missing or zero values and saves the file;
 * the static getters then read each key live on every call, so nothing is cached here. setDefaults
 * should run before the getters are relied on, because an absent numeric key reads as 0.
 */
package me.elveTix.UltimateReporter.report;

import me.elveTix.UltimateReporter.UltimateReporterPlugin;

import net.md_5.bungee.config.Configuration;

public final class ConfigSettings {
	
	private static boolean initialized;
	
	/**
	 * Each missing string key, or numeric key reading 0, gets a default and forces enabled to
	 * false, so new settings must be reviewed before use. Example: a file with port 0 gets 3306
	 * and enabled false. The file is saved even when nothing changed.
	 */
	public static void setDefaults() {
		Configuration file = UltimateReporterPlugin.config.getConfiguration();
		if(!file.contains("host")) {
			file.set("host", "localhost");
			file.set("enabled", false);
		}
		// getInt yields 0 for an absent key, so this test covers both a missing port and an
		// explicit 0.
		if(file.getInt("port") == 0) {
			file.set("port", 3306);
			file.set("enabled", false);
		}
		if(!file.contains("username")) {
			file.set("username", "root");
			file.set("enabled", false);
		}
		if(!file.contains("password")) {
			file.set("password", "1234");
			file.set("enabled", false);
		}
		if(!file.contains("database")) {
			file.set("database", "ultimatereporter");
			file.set("enabled", false);
		}
		if(file.getInt("report_cooldown") == 0) {
			file.set("report_cooldown", 15);
			file.set("enabled", false);
		}
		if(file.getInt("delete_cooldown") == 0) {
			file.set("delete_cooldown", 30);
			file.set("enabled", false);
		}
		UltimateReporterPlugin.config.save();
	}

	public static String getHost() {
		return UltimateReporterPlugin.config.getConfiguration().getString("host");
	}
	
	public static int getPort() {
		return UltimateReporterPlugin.config.getConfiguration().getInt("port");
	}
	
	public static String getUsername() {
		return UltimateReporterPlugin.config.getConfiguration().getString("username");
	}
	
	public static String getPassword() {
		return UltimateReporterPlugin.config.getConfiguration().getString("password");
	}

	/**
	 * Reads the flag that setDefaults clears whenever it had to supply any default.
	 */
	public static boolean isEnabled() {
		return UltimateReporterPlugin.config.getConfiguration().getBoolean("enabled");
	}

	public static String getDatabase() {	
		return UltimateReporterPlugin.config.getConfiguration().getString("database");
	}
	
	public static int getReportCooldown() {
		return UltimateReporterPlugin.config.getConfiguration().getInt("report_cooldown");
	}
	
	public static int getDeleteCooldown() {
		return UltimateReporterPlugin.config.getConfiguration().getInt("delete_cooldown");
	}
	
}
