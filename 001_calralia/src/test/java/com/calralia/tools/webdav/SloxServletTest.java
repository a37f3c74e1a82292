package com.calralia.tools.webdav;

import static org.junit.Assert.*;

import com.calralia.TestDatabase;
import com.calralia.TestDirectory;
import com.calralia.groupware.ldap.GlobalLdapPool;
import com.calralia.tools.conf.GlobalConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.Properties;

import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.ldap.LdapContext;
import javax.servlet.ServletException;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.Test;

/**
 * The web application as Jetty runs it from WEB-INF/web.xml, on a free port, with a copy of the
 * shipped settings that points at the test directory and database.
 */
public class SloxServletTest {

	private static final PrintStream out = System.out, err = System.err;

	private static final File log = new File("target/webdav-test.log");

	private Server server;
	private WebAppContext webapp;

	/** Starts the web application with the settings copy, less the setting drop (null: none). */
	private void start(String drop) throws Exception {
		TestDirectory.start();
		Properties p = new Properties();
		p.load(new FileInputStream(TestDatabase.PROPFILE));
		p.setProperty("LDAP_HOST", GlobalConfig.getParameter("LDAP_HOST"));
		p.setProperty("db_connection", GlobalConfig.getParameter("db_connection"));
		log.delete();
		p.setProperty("WEBDAVLOGFILE", log.getAbsolutePath());
		p.setProperty("WEBDAVSESSIONTIMEOUT", "2");
		if (drop != null)
			p.remove(drop);
		File propfile = new File("target/openexchange-test.properties");
		p.store(new FileOutputStream(propfile), null);
		System.setProperty("openexchange.propfile", propfile.getAbsolutePath());

		server = new Server(0);
		webapp = new WebAppContext("src/main/webapp", "/");
		server.setHandler(webapp);
		server.start();
	}

	@After
	public void stop() throws Exception {
		if (server != null)
			server.stop();
		server = null;
		System.clearProperty("openexchange.propfile");
		System.setOut(out);
		System.setErr(err);
	}

	/** A request to the servlet, answered; userpass null sends no credentials. */
	private HttpURLConnection request(String method, String userpass, String cookie) throws Exception {
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/servlet/webdav.ical").openConnection();
		c.setRequestMethod(method);
		if (userpass != null)
			c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(userpass.getBytes("ISO-8859-1")));
		if (cookie != null)
			c.setRequestProperty("Cookie", cookie);
		c.getResponseCode();
		return c;
	}

	/** DELETE: a method ICalServlet leaves to HttpServlet (405), so a login let in answers 405. */
	private int status(String userpass) throws Exception {
		return request("DELETE", userpass, null).getResponseCode();
	}

	@Test
	public void startsAndAMissingSettingStopsTheStart() throws Exception {
		start(null);
		assertTrue(webapp.isAvailable());
		assertEquals(401, status(null));
		assertTrue(log.exists());
		stop();

		start("db_pass");
		Throwable t = webapp.getUnavailableException();
		assertTrue(String.valueOf(t), t instanceof ServletException);
		assertEquals("Load of configuration failed.", t.getMessage());
		assertEquals(503, status("alice:secret"));
	}

	@Test
	public void basicLogin() throws Exception {
		start(null);
		HttpURLConnection c = request("DELETE", null, null);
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
		c = request("DELETE", "bob:", null);
		assertEquals(401, c.getResponseCode());
		String cookie = c.getHeaderField("Set-Cookie").split(";")[0];
		assertEquals(409, request("DELETE", "alice:secret", cookie).getResponseCode());
	}

	private static void setPassword(String user, String password) throws Exception {
		LdapContext ctx = GlobalLdapPool.getContext();
		ctx.modifyAttributes("uid=" + user + ",ou=users", new ModificationItem[] {
			new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("userPassword", password)) });
		GlobalLdapPool.releaseContext(ctx);
	}

	@Test
	public void idleLoginIsEnded() throws Exception {
		start(null);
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
