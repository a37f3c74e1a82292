package com.calralia.tools.conf;

import com.calralia.server.ComfireConfig;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * The program's settings, read from one properties file (openexchange.propfile).
 * The same properties are ComfireConfig.properties.
 */
public class GlobalConfig {

	// don't instantiate
	private GlobalConfig() {
	}

	/**
	 * Reads the settings file; a file that can't be read leaves the settings empty.
	 * @param file the path of the settings file
	 */
	public static void loadConf(String file) {
		Properties properties = new Properties();
		try {
			FileInputStream fis = new FileInputStream(file);
			try {
				properties.load(fis);
			} finally {
				// The stream is closed whether or not load succeeded; a load error still reaches
				// the catch below.
				fis.close();
			}
		} catch (Exception e) {
			System.out.println(new StringBuffer("Can't load configuration \"").append(file).append("\" : ").append(e).toString());
		}
		// The new Properties object is stored even when loading failed, so a failed load replaces
		// any earlier settings with an empty set instead of keeping them.
		ComfireConfig.properties = properties;
	}

	public static String getParameter(String name) {
		return ComfireConfig.properties.getProperty(name);
	}

	/**
	 * @param name e.g. DATABASE
	 * @return the date pattern of that name (setting DATE_PATTERN_<name>)
	 */
	public static String getDatePattern(String name) {
		return getParameter(new StringBuffer("DATE_PATTERN_").append(name).toString());
	}

	/**
	 * @param name e.g. DATABASE
	 * @return the date and time pattern of that name, without seconds (setting DATETIME_PATTERN_<name>)
	 */
	public static String getDateTimePattern(String name) {
		return getParameter(new StringBuffer("DATETIME_PATTERN_").append(name).toString());
	}

	/**
	 * A setting that is a comma separated list of numbers, as an int[].
	 * A missing setting throws a RuntimeException.
	 */
	public static Object getObjects(String name) {
		// Splits on commas and blanks, so "1, 2,3" gives {1, 2, 3}. A missing setting gives null
		// here, which StringTokenizer rejects; a token that is not a number throws
		// NumberFormatException.
		StringTokenizer st = new StringTokenizer(getParameter(name), ", ");
		int[] retval = new int[st.countTokens()];
		for (int a = 0; a < retval.length; a++)
			retval[a] = Integer.parseInt(st.nextToken());
		return retval;
	}

	/**
	 * @param sequence the name of a database sequence
	 * @return SQL whose first column is the next value of that sequence
	 */
	public static String getSequenceString(String sequence) {
		// The name goes into the literal as it is; "serial_id" gives SELECT nextval('serial_id').
		return new StringBuffer("SELECT nextval('").append(sequence).append("')").toString();
	}
}
