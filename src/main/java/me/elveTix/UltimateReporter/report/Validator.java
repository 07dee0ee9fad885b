/*
 * Accepts every report text: accept returns true for any input, including null.
 */
package me.elveTix.UltimateReporter.report;

public final class Validator {
	
	public static boolean accept(String report) {
		return true;
	}
	
}
