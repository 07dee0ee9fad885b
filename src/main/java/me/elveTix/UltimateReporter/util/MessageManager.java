/*
 * Keeps player messages in a plain-text file of key;text lines under plugins/UltimateReporter, a
 * path resolved against the working directory. StartUP creates the file with default messages when
 * it is absent, or rewrites an existing file that ends with the old list key. getMessage reads and
 * parses the whole file again on every call, creating the defaults first if needed. Nothing parsed
 * is kept between calls, so edits to the file take effect on the next lookup.
 */
package me.elveTix.UltimateReporter.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import net.md_5.bungee.api.ChatColor;

public class MessageManager {

	@SuppressWarnings("unused")
	public static String getMessage(String place) {
		
		String message = ChatColor.translateAlternateColorCodes('&', place);
		File f = new File("plugins/UltimateReporter/messages.txt");
		
		if(!f.exists()) {
			try {
				// When the file is absent, the default entries are written. Unlike StartUP, this
				// set has no Version line. createNewFile needs the plugins/UltimateReporter folder
				// to exist, and an IOException here is only printed.
				f.createNewFile();
				FileWriter writer = new FileWriter(f);
				writer.write("report.admin.name;&d----------> Report System Admin <----------" + "\n");
				writer.write("report.info;&6/report &e<player> &b<reason>" + "\n");
				writer.write("report.info.list;&b/report list" + "\n");
				writer.write("report.info.open;&b/report open &e<id>" + "\n");
				writer.write("report.info.lookup;&b/report lookup &e<name>" + "\n");
				writer.write("report.info.delete;&b/report delete &e<id>" + "\n");
				writer.write("report.invalid.report;&cInvalid usage! Correct usage: &6/report &e<player> &b<reason>" + "\n");
				writer.write("report.invalid.open;&cInvalid usage! Correct usage: &b/report open &e<id>" + "\n");
				writer.write("report.invalid.delete;&cInvalid usage! Correct usage: &b/report delete &e<id>" + "\n");
				writer.write("report.invalid.list;&cInvalid usage! Correct usage: &b/report list" + "\n");
				writer.write("report.delete.noconfirm;&cUse the delete command first! &b/report delete &e<id>" + "\n");
				writer.write("report.delete.deleted;&aReport with id &e%id% &adeleted!" + "\n");
				writer.write("report.exists;&cReport &e%id% &cdoesn't exists anymore!" + "\n");
				writer.write("report.show.id;&bID: &6%id%" + "\n");
				writer.write("report.show.reporter;&bReporter: &6%reporter%" + "\n");
				writer.write("report.show.victim;&bVictim: &6%victim%" + "\n");
				writer.write("report.show.server;&bServer: &6%server%" + "\n");
				writer.write("report.show.date;&bDate: &6%date%" + "\n");
				writer.write("report.show.delete;&bType &6/report delete &e%id% &bto delete this report!" + "\n");
				writer.write("report.alreadyprepared;&cYou have already prepared a report for deleting, &cplease wait &a30 &cseconds or delete that report!" + "\n");
				writer.write("report.delete.are.you.sure;&cIf you're sure you want to delete the report with id &e%id%, &cthen type &6/report &bconfirm." + "\n");
				writer.write("report.longerreason;&cYou need a longer reason!" + "\n");
				writer.write("report.notonline;&cPlayer &a%player% &cis not online!" + "\n");
				writer.write("report.player;&cPlayer &a%player% &cnot found!" + "\n");
				writer.write("report.timeout;&cYou can only make 1 report in &e10 &cminutes!" + "\n");
				writer.write("report.created;&aSuccessfully made a report for &e%player%&a!" + "\n");
				writer.write("report.list;&9ID - Reporter - Victim - Server" + "\n");
				writer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		HashMap<String, String> messages = new HashMap<String, String>();
		
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(f));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		String line;
		try {
			while ((line = br.readLine()) != null) {
				// Lines starting with # and lines without a ';', such as blank ones, are skipped.
				// The text ends at the next ';', so a message cannot contain one, and it may be
				// empty. If a key appears twice, the later line wins.
				if(!line.startsWith("#") && line.contains(";")) {
					String[] row = line.split(";", -1);
					// Colour codes are translated while parsing, so the stored value is ready to
					// send. Placeholders such as %id% are left untouched.
					messages.put(row[0], ChatColor.translateAlternateColorCodes('&', row[1]));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		try {
			// A failure to close is only printed, and the lookup still goes ahead with what was
			// read.
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
		if (messages.containsKey(place)) {
			message = messages.get(place);
		}
		return message;
	}
	
	/**
	 * Only the file's last line is inspected. A file whose old list key is followed by any other
	 * line is left unchanged.
	 */
	public static void StartUP() {

		
		File f = new File("plugins/UltimateReporter/messages.txt");
		
		if(!f.exists()) {
			try {
				 // The default set written here is the same as getMessage's, plus a trailing
				 // Version line.
				 f.createNewFile();
				FileWriter writer = new FileWriter(f);
				writer.write("report.admin.name;&d----------> Report System Admin <----------" + "\n");
				writer.write("report.info;&6/report &e<player> &b<reason>" + "\n");
				writer.write("report.info.list;&b/report list" + "\n");
				writer.write("report.info.open;&b/report open &e<id>" + "\n");
				writer.write("report.info.lookup;&b/report lookup &e<name>" + "\n");
				writer.write("report.info.delete;&b/report delete &e<id>" + "\n");
				writer.write("report.invalid.report;&cInvalid usage! Correct usage: &6/report &e<player> &b<reason>" + "\n");
				writer.write("report.invalid.open;&cInvalid usage! Correct usage: &b/report open &e<id>" + "\n");
				writer.write("report.invalid.delete;&cInvalid usage! Correct usage: &b/report delete &e<id>" + "\n");
				writer.write("report.invalid.list;&cInvalid usage! Correct usage: &b/report list" + "\n");
				writer.write("report.delete.noconfirm;&cUse the delete command first! &b/report delete &e<id>" + "\n");
				writer.write("report.delete.deleted;&aReport with id &e%id% &adeleted!" + "\n");
				writer.write("report.exists;&cReport &e%id% &cdoesn't exists anymore!" + "\n");
				writer.write("report.show.id;&bID: &6%id%" + "\n");
				writer.write("report.show.reporter;&bReporter: &6%reporter%" + "\n");
				writer.write("report.show.victim;&bVictim: &6%victim%" + "\n");
				writer.write("report.show.server;&bServer: &6%server%" + "\n");
				writer.write("report.show.date;&bDate: &6%date%" + "\n");
				writer.write("report.show.delete;&bType &6/report delete &e%id% &bto delete this report!" + "\n");
				writer.write("report.alreadyprepared;&cYou have already prepared a report for deleting, &cplease wait &a30 &cseconds or delete that report!" + "\n");
				writer.write("report.delete.are.you.sure;&cIf you're sure you want to delete the report with id &e%id%, &cthen type &6/report &bconfirm." + "\n");
				writer.write("report.longerreason;&cYou need a longer reason!" + "\n");
				writer.write("report.notonline;&cPlayer &a%player% &cis not online!" + "\n");
				writer.write("report.player;&cPlayer &a%player% &cnot found!" + "\n");
				writer.write("report.timeout;&cYou can only make 1 report in &e10 &cminutes!" + "\n");
				writer.write("report.created;&aSuccessfully made a report for &e%player%&a!" + "\n");
				writer.write("report.list;&9ID - Reporter - Victim - Server" + "\n");
				writer.write("Version;1.3 by ExampleDev");
				writer.close();
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
			
		else {
		
		// lines keeps every existing line in order, and last tracks the final one. An empty file
		// leaves last as an empty string, which fails the upgrade check.
		String line = "";
		String last = "";
		ArrayList<String> lines = new ArrayList<String>();
		
	
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(f));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		try {
			while ((line = br.readLine()) != null) {
				lines.add(line);
				last = line;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	
		try {
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	
		// A file ending with the old list key gets the lookup entries appended
		if(last.startsWith("ultimatereporter.list")) {
			try {
				// Opening a FileWriter truncates the file, so every saved line is written back
				// first and the new entries follow them.
				FileWriter writer = new FileWriter(f);
				for(String row:lines) {
					writer.write(row + "\n");
				}
				// These appended entries are coloured differently from the defaults. Because a
				// later duplicate key wins in getMessage, they take the place of any earlier
				// report.player or report.info.lookup line.
				writer.write("report.player;&cPlayer %player% not found!" + "\n");
				writer.write("report.info.lookup;&9/report lookup <name>" + "\n");
				// The Version line is written without a newline, so the file now ends on it. A
				// second run sees Version rather than the list key as the last line and does not
				// append again.
				writer.write("Version;1.3");
				writer.close();
				return;
		} catch (IOException e) {
			e.printStackTrace();
		} 
	}
	else {
		// Any other last line means no upgrade is needed, and the file is not rewritten.
		return;
	}
	}
	}
	
}
