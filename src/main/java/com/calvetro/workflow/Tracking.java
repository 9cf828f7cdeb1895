package com.calvetro.workflow;

/** Lines a job script appends to its tracking log, a file in the job output folder. */
public final class Tracking {

	public enum TrackCheckLevels {
		Pass, Warning, Fail
	}

	public enum TrackCheckType {
		Filter
	}

	private Tracking() {
	}

	public static String trackLog(String message) {
		// The message is put inside double quotes, so bash expands $ references in it.
		return "hlp_trackLog \"" + message + "\"\n";
	}

	/** A check line; the message is a printf format. */
	public static String trackLogCheck(String file, String name, TrackCheckType type, String level, String message) {
		// The fields follow hlp_trackLog's date: CHECK, type, name, level, file, message; a
		// literal % in the message must be written %%.
		return "hlp_trackLog CHECK \"" + type + "\" \"" + name + "\" \"" + level + "\" \"" + file
				+ "\" \"$(printf \"" + message + "\")\"\n";
	}

	public static String trackLogCheck(String file, String name, TrackCheckType type, TrackCheckLevels level,
			String message) {
		return trackLogCheck(file, name, type, level.toString(), message);
	}
}
