package me.elveTix.UltimateReporter.report;

import java.io.File;
import java.io.IOException;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

/**
 * Holds one YAML file of the plugin. The file and its folder are created when absent, so the
 * messages file can be written beside it right after.
 */
public final class ConfigLoader {

	private final File file;
	private Configuration configuration;

	public ConfigLoader(Plugin plugin, File file) {
		this.file = file;
		try {
			file.getAbsoluteFile().getParentFile().mkdirs();
			file.createNewFile();
			configuration = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
		} catch (IOException e) {
			e.printStackTrace();
			configuration = new Configuration();
		}
	}

	public Configuration getConfiguration() {
		return configuration;
	}

	public void save() {
		try {
			ConfigurationProvider.getProvider(YamlConfiguration.class).save(configuration, file);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
