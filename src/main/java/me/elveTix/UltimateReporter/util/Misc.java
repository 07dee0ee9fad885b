package me.elveTix.UltimateReporter.util;

/**
 * Small helpers for ReportCommand.
 */
public class Misc {

	/**
	 * True exactly when Integer.parseInt accepts the text, so it may be parsed right after.
	 */
	public static boolean isInteger(String text) {
		try {
			Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return false;
		}
		return true;
	}

}
