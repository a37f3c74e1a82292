package com.calralia.server;

/**
 * Writes log lines to System.out (which the servlet bases point at their log file).
 * A line is written when its level is at most the setting LOGLEVEL (default 5).
 */
public class ComfireLogger {

	// don't instantiate
	private ComfireLogger() {
	}

	public static void log(String message, int level) {
		// Lower levels are more important, and LOGLEVEL must parse as an int. It is read on every
		// call, so a change takes effect at once.
		if (level <= Integer.parseInt(ComfireConfig.properties.getProperty("LOGLEVEL", "5")))
			System.out.println(message);
	}
}
