package me.elveTix.UltimateReporter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Runs the built jar in the stand-in proxy, as start.sh does, in a folder of its own under
 * target/it/, against the MariaDB of mariadb.sh.
 */
final class StandInRun {

	static final String DB_CONFIG = "host: 127.0.0.1\nport: 3306\nusername: reporter\npassword: reporter\n"
			+ "database: ultimatereporter\nreport_cooldown: 15\n";

	final Path folder;
	/** What the last run printed, colour codes kept. */
	String raw;

	/** A fresh folder with the jar in plugins/, and config.yml when one is given. */
	StandInRun(String name, String config) throws IOException {
		folder = Paths.get("target", "it", name).toAbsolutePath();
		if (Files.exists(folder)) {
			try (Stream<Path> paths = Files.walk(folder)) {
				paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
			}
		}
		Files.createDirectories(folder.resolve("plugins/UltimateReporter"));
		Files.copy(Paths.get("target/UltimateReporter.jar"), folder.resolve("plugins/UltimateReporter.jar"));
		if (config != null) {
			Files.write(file("config.yml"), config.getBytes(StandardCharsets.UTF_8));
		}
	}

	Path file(String name) {
		return folder.resolve("plugins/UltimateReporter").resolve(name);
	}

	/**
	 * Starts the proxy, waits for it to be ready, sends the lines ("sleep N" waits N seconds),
	 * ends its input and returns all it printed, colour codes removed.
	 */
	String run(String... lines) throws Exception {
		String classpath = Paths.get("target/test-classes").toAbsolutePath() + java.io.File.pathSeparator
				+ new String(Files.readAllBytes(Paths.get("target/proxy.classpath")), StandardCharsets.UTF_8).trim();
		Path out = folder.resolve("out.txt");
		Process process = new ProcessBuilder("java", "-cp", classpath, "StandInProxy").directory(folder.toFile())
				.redirectErrorStream(true).redirectOutput(out.toFile()).start();
		long deadline = System.currentTimeMillis() + 60000;
		while (!read(out).contains("Ready.") && process.isAlive() && System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
		}
		try (Writer in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8)) {
			for (String line : lines) {
				if (line.startsWith("sleep ")) {
					in.flush();
					Thread.sleep(1000L * Integer.parseInt(line.substring(6)));
				} else {
					in.write(line + "\n");
				}
			}
		}
		if (!process.waitFor(60, TimeUnit.SECONDS)) {
			process.destroyForcibly();
		}
		raw = read(out);
		return raw.replaceAll("\u00a7.", "");
	}

	private static String read(Path out) throws IOException {
		return Files.exists(out) ? new String(Files.readAllBytes(out), StandardCharsets.UTF_8) : "";
	}

	static Connection database() throws SQLException {
		return DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/ultimatereporter", "reporter", "reporter");
	}

	/** Drops the reports table, so each test starts with none. */
	static void dropReports() throws SQLException {
		try (Connection connection = database(); Statement statement = connection.createStatement()) {
			statement.executeUpdate("DROP TABLE IF EXISTS reports");
		}
	}
}
