package com.calralia.tools.webdav;

import com.calralia.TestDatabase;
import com.calralia.TestDirectory;
import com.calralia.tools.conf.GlobalConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.Properties;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The web application as Jetty runs it from WEB-INF/web.xml, on a free port, with a copy of the
 * shipped settings that points at the test directory and database.
 */
class TestWebApp {

	/**
	 * Captured when the class loads, so stop can restore streams that the web application
	 * replaced.
	 */
	private static final PrintStream out = System.out, err = System.err;

	static final File log = new File("target/webdav-test.log");

	private Server server;
	WebAppContext webapp;

	/** Starts the web application with the settings copy, less the setting drop (null: none). */
	void start(String drop) throws Exception {
		TestDirectory.start();
		Properties p = new Properties();
		p.load(new FileInputStream(TestDatabase.PROPFILE));
		p.setProperty("LDAP_HOST", GlobalConfig.getParameter("LDAP_HOST"));
		p.setProperty("db_connection", GlobalConfig.getParameter("db_connection"));
		// The old log is deleted so that a log found later must come from this start.
		log.delete();
		p.setProperty("WEBDAVLOGFILE", log.getAbsolutePath());
		// A short idle timeout lets idleLoginIsEnded see a login expire.
		p.setProperty("WEBDAVSESSIONTIMEOUT", "2");
		if (drop != null)
			p.remove(drop);
		File propfile = new File("target/openexchange-test.properties");
		p.store(new FileOutputStream(propfile), null);
		// The web application finds its settings through this property, so it must be set before
		// server.start.
		System.setProperty("openexchange.propfile", propfile.getAbsolutePath());

		// Port 0 takes any free port; request reads back the port actually used.
		server = new Server(0);
		webapp = new WebAppContext("src/main/webapp", "/");
		server.setHandler(webapp);
		server.start();
	}

	void stop() throws Exception {
		if (server != null)
			server.stop();
		// With server null, a second stop does not stop anything again.
		server = null;
		System.clearProperty("openexchange.propfile");
		System.setOut(out);
		System.setErr(err);
	}

	/** A request to the servlet, answered; userpass null sends no credentials, body null none. */
	HttpURLConnection request(String method, String userpass, String cookie, String body) throws Exception {
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/servlet/webdav.ical").openConnection();
		c.setRequestMethod(method);
		if (userpass != null)
			c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(userpass.getBytes("ISO-8859-1")));
		if (cookie != null)
			c.setRequestProperty("Cookie", cookie);
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "text/calendar; charset=UTF-8");
			OutputStream os = c.getOutputStream();
			os.write(body.getBytes("UTF-8"));
			os.close();
		}
		// Sends the request and waits for the answer, so the caller receives an answered
		// connection whose headers can be read.
		c.getResponseCode();
		return c;
	}
}
