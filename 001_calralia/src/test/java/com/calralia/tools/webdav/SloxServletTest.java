/*
 * Starts the web application through TestWebApp and checks the servlets' login handling: Basic
 * authentication against the test directory, cached logins and their timeout, a directory user in
 * no group, and a failing configuration. It also checks failures inside servlets built on
 * SloxServlet and SingleThreadSloxServlet. Most checks send DELETE to the iCal servlet, where the
 * status alone tells whether a login was let in. Extra servlets are added to the running context
 * to show that a throwing request answers 500 and that stopping one servlet leaves the others
 * serving.
 */
package com.calralia.tools.webdav;

import static org.junit.Assert.*;

import com.calralia.TestDatabase;
import com.calralia.groupware.ldap.GlobalLdapPool;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Base64;

import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.ldap.LdapContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletHolder;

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
		// Without credentials the answer is 401; the log file that TestWebApp configures exists
		// once the application has started.
		assertEquals(401, status(null));
		assertTrue(TestWebApp.log.exists());
		// stop() is called here to restart with a setting dropped; @After calls it again, which
		// TestWebApp tolerates because it checks for a null server.
		stop();

		// Without db_pass the configuration load fails, the context keeps a ServletException, and
		// requests answer 503.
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
		// A wrong password gives 401, while cyrus and a name ending in $ are refused with 403.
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
		// The session cookie from bob's attempt is sent with alice's credentials; the session
		// still holds bob, so the answer is 409.
		String cookie = c.getHeaderField("Set-Cookie").split(";")[0];
		assertEquals(409, app.request("DELETE", "alice:secret", cookie, null).getResponseCode());
	}

	private static void setPassword(String user, String password) throws Exception {
		// Replaces the password in the directory and returns the context to the pool.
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
			// 4.5 seconds is longer than the 2-second WEBDAVSESSIONTIMEOUT TestWebApp sets, so the
			// cached login ends and the directory is asked again.
			Thread.sleep(4500);
			assertEquals(401, status("carol:secret"));
			assertEquals(405, status("carol:changed"));
		} finally {
			// Restoring the password in finally keeps carol usable by other tests.
			setPassword("carol", "secret");
		}
	}

	@Test
	public void aUserInNoGroupGetsAnErrorAndKeepsNoConnection() throws Exception {
		app.start(null);
		LdapContext ctx = GlobalLdapPool.getContext();
		BasicAttributes dave = new BasicAttributes(true);
		dave.put("objectClass", "inetOrgPerson");
		dave.put("uid", "dave");
		dave.put("cn", "Dave");
		dave.put("sn", "Dave");
		dave.put("userPassword", "secret");
		// dave is created in no group, so each of his logins answers 500.
		ctx.createSubcontext("uid=dave,ou=users", dave);
		Connection watcher = TestDatabase.connect();
		try {
			assertEquals(500, status("dave:secret"));
			// The count after the first failure is the baseline; three more failures must not
			// raise it. The comparison is <= because the count covers every session on the
			// database.
			int before = connections(watcher);
			for (int i = 0; i < 3; i++)
				assertEquals(500, status("dave:secret"));
			assertTrue(connections(watcher) <= before);
		} finally {
			watcher.close();
			ctx.destroySubcontext("uid=dave,ou=users");
			GlobalLdapPool.releaseContext(ctx);
		}
	}

	private static int connections(Connection watcher) throws Exception {
		// Counts every backend on the current database, the watcher included.
		ResultSet rs = watcher.createStatement().executeQuery("SELECT count(*) FROM pg_stat_activity WHERE datname = current_database()");
		rs.next();
		return rs.getInt(1);
	}

	/** A servlet of each base beside ICalServlet: GET answers "ok", or fails with ?fail. */
	public static class Slox extends SloxServlet {
		/**
		 * oxinit is empty so no setup runs; getServletUrl gives /slox, the path add() maps the
		 * servlet to.
		 */
		public void oxinit() {
		}

		protected String getServletUrl() {
			return "/slox";
		}

		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			answer(req, resp);
		}
	}

	public static class Single extends SingleThreadSloxServlet {
		public void oxinit() {
		}

		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			answer(req, resp);
		}
	}

	/**
	 * ?fail throws an unchecked exception out of doGet, and the request answers 500.
	 */
	static void answer(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		if (req.getParameter("fail") != null)
			throw new IllegalStateException("fails");
		resp.getWriter().print("ok");
	}

	private ServletHolder add(Class servlet, String path) {
		ServletHolder holder = new ServletHolder(servlet);
		app.webapp.addServlet(holder, path + "/*");
		return holder;
	}

	private int get(String path, String userpass) throws Exception {
		// The connector's local port is the free port Jetty picked, since TestWebApp starts the
		// server on port 0.
		int port = ((ServerConnector) app.webapp.getServer().getConnectors()[0]).getLocalPort();
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
		if (userpass != null)
			c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(userpass.getBytes("ISO-8859-1")));
		return c.getResponseCode();
	}

	@Test
	public void aFailingRequestIsAnErrorAndOneDestroyedServletLeavesTheOthers() throws Exception {
		app.start(null);
		ServletHolder slox = add(Slox.class, "/slox");
		assertEquals(200, get("/slox", "alice:secret"));
		assertEquals(500, get("/slox?fail", "alice:secret"));
		slox.stop();
		// After the Slox servlet is stopped, the iCal servlet still lets alice in.
		assertEquals(405, status("alice:secret"));

		ServletHolder single1 = add(Single.class, "/single1"), single2 = add(Single.class, "/single2");
		// The Single servlets answer without credentials. A failure in one does not affect
		// another, stopping single2 leaves single1 serving, and a third added after both stop
		// still works.
		assertEquals(500, get("/single1?fail", null));
		assertEquals(200, get("/single2", null));
		single2.stop();
		assertEquals(200, get("/single1", null));
		single1.stop();
		add(Single.class, "/single3");
		assertEquals(200, get("/single3", null));
	}
}
