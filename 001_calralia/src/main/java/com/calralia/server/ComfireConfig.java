package com.calralia.server;

import java.util.Properties;

/**
 * The settings of the program, filled by GlobalConfig.loadConf.
 */
public class ComfireConfig {

	/**
	 * These settings are shared by all threads. getProperty gives null for a key that is not set.
	 */
	public static Properties properties = new Properties();

	// don't instantiate
	private ComfireConfig() {
	}
}
