package com.calralia.tools.log;

/**
 * Something that writes log lines, e.g. a servlet (GenericServlet.log).
 */
public interface Logger {

	/**
	 * One message per call; the implementing class decides where it goes.
	 */
	public void log(String message);
}
