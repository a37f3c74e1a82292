/*
 * Tests the directory login of nasObjectWrapper. A good password fills the session's global map
 * and accessors; a wrong or empty password or an unknown user makes init throw NamingException;
 * and clone yields a copy whose maps are separate from the original's.
 */
package com.calralia.groupware;

import static org.junit.Assert.*;

import com.calralia.TestDatabase;
import com.calralia.TestDirectory;
import com.calralia.server.ComfireConfig;

import javax.naming.NamingException;

import org.junit.Test;

public class LoginTest {

	@Test
	public void goodPasswordLoadsTheUsersValues() throws Exception {
		nasObjectWrapper no = TestDirectory.login("alice");
		assertEquals("alice", no.getUser());
		assertEquals("alice", no.getPUID());
		assertEquals("Alice Adams", no.global.get("FULLNAME"));
		assertEquals("alice@calralia.example", no.getUserEmail());
		assertEquals("en", no.getLanguage());
		assertEquals("'developers','staff'", no.getMemberInGroups());
		assertEquals(no.getMemberInGroups(), no.global.get("memberingroups"));
		assertEquals("data_r,task_r", no.global.get("INTRANET-RIGHTS"));
		assertEquals(ComfireConfig.properties.getProperty("SMTP_PORT"), no.global.get("smtpport"));
		assertEquals("localhost", no.getSmtpServer());
		no.con.close();

		nasObjectWrapper carol = TestDirectory.login("carol");
		assertEquals("en", carol.getLanguage());
		// A user without rights gets an empty rights string, not null.
		assertEquals("", carol.global.get("INTRANET-RIGHTS"));
		carol.con.close();
	}

	private static void refused(String user, String pass) throws Exception {
		// Builds the session by hand and calls init directly; the connection is closed in finally
		// whether or not init throws.
		TestDirectory.start();
		nasObjectWrapper no = new nasObjectWrapper();
		no.setUser(user);
		no.setPass(pass);
		no.con = TestDatabase.connect();
		try {
			no.init();
			fail(user + " logged in");
		} catch (NamingException expected) {
		} finally {
			no.con.close();
		}
	}

	@Test
	public void wrongPasswordUnknownUserAndEmptyPasswordAreRefused() throws Exception {
		refused("alice", "wrong");
		refused("nobody", "secret");
		// Bob's real password works in the clone test, so only its emptiness is refused here.
		refused("bob", "");
	}

	@Test
	public void cloneHasItsOwnMaps() throws Exception {
		nasObjectWrapper no = TestDirectory.login("bob");
		no.con.close();
		nasObjectWrapper copy = (nasObjectWrapper) no.clone();
		// Writes to the copy's global and user maps must leave the original's unchanged.
		copy.global.put("ACTION", "x");
		copy.user.put("key", "value");
		assertFalse(no.global.containsKey("ACTION"));
		assertTrue(no.user.isEmpty());
		assertEquals("bob", copy.getUser());
		assertEquals("secret", copy.getPassword());
	}
}
