package com.calralia.tools.webdav;

import static org.junit.Assert.*;

import com.calralia.groupware.ldap.GlobalLdapPool;

import java.net.HttpURLConnection;

import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.ldap.LdapContext;
import javax.servlet.ServletException;

import org.junit.After;
import org.junit.Test;

/**
 * The web application as Jetty runs it from WEB-INF/web.xml, on a free port, with a copy of the
 * shipped settings that points at the test directory and database.
 */
public class SloxServletTest {

	private final TestWebApp app = new TestWebApp();

	@After
	public void stop() throws Exception {
		app.stop();
	}

	/** DELETE: a method ICalServlet leaves to HttpServlet (405), so a login let in answers 405. */
	private int status(String userpass) throws Exception {
		return app.request("DELETE", userpass, null, null).getResponseCode();
	}

	@Test
	public void startsAndAMissingSettingStopsTheStart() throws Exception {
		app.start(null);
		assertTrue(app.webapp.isAvailable());
		assertEquals(401, status(null));
		assertTrue(TestWebApp.log.exists());
		stop();

		app.start("db_pass");
		Throwable t = app.webapp.getUnavailableException();
		assertTrue(String.valueOf(t), t instanceof ServletException);
		assertEquals("Load of configuration failed.", t.getMessage());
		assertEquals(503, status("alice:secret"));
	}

	@Test
	public void basicLogin() throws Exception {
		app.start(null);
		HttpURLConnection c = app.request("DELETE", null, null, null);
		assertEquals(401, c.getResponseCode());
		assertEquals("Basic realm=\"SLOX WebDAV\"", c.getHeaderField("WWW-Authenticate"));
		assertEquals(401, status("bob:wrong"));
		assertEquals(403, status("cyrus:secret"));
		assertEquals(403, status("host$:secret"));
		assertEquals(405, status("alice:secret"));
		// the cached login compares the password
		assertEquals(401, status("alice:wrong"));
		assertEquals(405, status("alice:secret"));

		// an empty password keeps bob as the user of this HTTP session
		c = app.request("DELETE", "bob:", null, null);
		assertEquals(401, c.getResponseCode());
		String cookie = c.getHeaderField("Set-Cookie").split(";")[0];
		assertEquals(409, app.request("DELETE", "alice:secret", cookie, null).getResponseCode());
	}

	private static void setPassword(String user, String password) throws Exception {
		LdapContext ctx = GlobalLdapPool.getContext();
		ctx.modifyAttributes("uid=" + user + ",ou=users", new ModificationItem[] {
			new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("userPassword", password)) });
		GlobalLdapPool.releaseContext(ctx);
	}

	@Test
	public void idleLoginIsEnded() throws Exception {
		app.start(null);
		assertEquals(405, status("carol:secret"));
		setPassword("carol", "changed");
		try {
			// the cached login does not ask the directory again
			assertEquals(405, status("carol:secret"));
			Thread.sleep(4500);
			assertEquals(401, status("carol:secret"));
			assertEquals(405, status("carol:changed"));
		} finally {
			setPassword("carol", "secret");
		}
	}
}
