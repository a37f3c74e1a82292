package com.calralia.tools.webdav;

import com.calralia.server.ComfireConfig;
import com.calralia.tools.log.Logger;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Ends the cached logins (Session by user) that no request uses and that have been idle longer
 * than the setting WEBDAVSESSIONTIMEOUT (seconds, default 1800). Looks once a second; stops when
 * interrupted.
 */
public class SessionTimeoutThread implements Runnable {

	/** how often idle logins are looked for (ms) */
	private static final long CHECK = 1000;

	private Hashtable sessions;

	private Logger logger;

	public SessionTimeoutThread(Hashtable sessions, Logger logger) {
		this.sessions = sessions;
		this.logger = logger;
	}

	public void run() {
		try {
			while (true) {
				Thread.sleep(CHECK);
				// read each time: the settings are loaded after this thread starts
				long timeout = Long.parseLong(ComfireConfig.properties.getProperty("WEBDAVSESSIONTIMEOUT", "1800")) * 1000;
				// Hashtable methods lock on the table itself, so other calls on it wait until this
				// pass ends.
				synchronized (sessions) {
					for (Enumeration e = sessions.keys(); e.hasMoreElements();) {
						String user = (String) e.nextElement();
						Session sess = (Session) sessions.get(user);
						if (sess.getUsers() == 0 && sess.getIdle() > timeout) {
							sessions.remove(user);
							sess.finalize();
							logger.log("SESSION TIMEOUT FOR: " + user);
						}
					}
				}
			}
		} catch (InterruptedException ie) {
			// the servlet is destroyed
		}
	}
}
