/*
 * Runs SessionTimeoutThread over a shared table of WebDAV sessions, with a timeout of 0 and a
 * logger that discards messages. After 1.5 seconds only the session with a user counted in must
 * remain, and an interrupt must stop the thread within a second.
 */
package com.calralia.tools.webdav;

import static org.junit.Assert.*;

import com.calralia.groupware.nasObjectWrapper;
import com.calralia.server.ComfireConfig;
import com.calralia.tools.log.Logger;

import java.util.Hashtable;

import org.junit.Test;

public class SessionTimeoutThreadTest {

	@Test
	public void endsOnlyUnusedLoginsAndStopsWhenInterrupted() throws Exception {
		ComfireConfig.properties.setProperty("WEBDAVSESSIONTIMEOUT", "0");
		Hashtable sessions = new Hashtable();
		Session busy = new Session(new nasObjectWrapper());
		busy.incUser();
		sessions.put("alice", busy);
		sessions.put("bob", new Session(new nasObjectWrapper()));
		Thread t = new Thread(new SessionTimeoutThread(sessions, new Logger() {
			public void log(String message) {
			}
		}));
		t.start();
		Thread.sleep(1500);
		assertEquals("[alice]", sessions.keySet().toString());
		t.interrupt();
		t.join(1000);
		assertFalse(t.isAlive());
		// The setting is removed so later tests read the configured timeout.
		ComfireConfig.properties.remove("WEBDAVSESSIONTIMEOUT");
	}
}
