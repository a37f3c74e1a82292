/*
 * Abstract WebDAV servlet base that builds shared state on the first init and releases it when the
 * last instance is destroyed: configuration, the LDAP pool, a log stream, a database pool, date
 * formats, and a per-user session table watched by a timeout thread. For every method except TRACE
 * and OPTIONS, service checks HTTP Basic credentials against a per-user Session in the static
 * table. It clones that Session's wrapper, gives the clone a pooled database connection, and
 * stores user, password, wrapper, connection and group set in the HTTP session before the subclass
 * handler runs. A usage counter in the HTTP session counts requests in flight; when it returns to
 * zero the stored attributes are removed and the HTTP session is invalidated. Helpers parse XML
 * bodies, read the Depth header, strip the servlet path from the request URI and look up rows or
 * mapped fields, while subclasses supply oxinit and getServletUrl.
 */
package com.calralia.tools.webdav;

import com.calralia.groupware.InitWorker;
import com.calralia.groupware.ldap.Factory;
import com.calralia.groupware.ldap.GlobalLdapPool;
import com.calralia.groupware.ldap.UserGroupHandle;
import com.calralia.groupware.nasObjectWrapper;
import com.calralia.server.ComfireConfig;
import com.calralia.tools.conf.GlobalConfig;
import com.calralia.tools.encoding.URLCoder;
import com.calralia.tools.log.Logger;
import com.calralia.tools.sql.DBPool;
import com.calralia.tools.sql.NasResultSet;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.sql.ResultSet;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

import javax.naming.NamingException;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jdom.input.SAXBuilder;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import java.util.Base64;

/**
 * Static fields are shared by every subclass instance; init and destroy use initialized and
 * servletnum so that only the first init builds them and only the last destroy releases them.
 */
public abstract class SloxServlet extends WebDavServlet implements Logger, SingleThreadModel {

	/** Maximale Wartezeit auf einen Connect zur DB */
	private final static int maxwaittime = 20000;

	/** Die Logdatei */
	private static String logfilename;

	/** Die Session Hashtable */
	private static Hashtable sessions = null;

	/** Der Thread zum timeouten der NO's */
	private static Thread sessionTimeoutThread = null;

	/** Der Verbindungspool */
	private static DBPool dbpool = null;

	/** PrintStream */
	private static PrintStream ps = null;

	/** Property zeigt an, ob die globalen Daten schon intialisiert wurden (wird
	 * von allen Instanzen mitverwendet) */
	private static boolean initialized = false;

	/** Anzahl der SloxServlets */
	private static int servletnum = 0;

	/** DateFormat fuer die Property CREATIONDATE */
	protected static DateFormat creationdf;

	/** DateFormat fuer die Property getlastmodified */
	protected static DateFormat lastmoddf;

	/** Fehlermeldung */
	private static final String noauth = "<html>\n<head>\n<title>\nSLOX WebDAV\n</title>\n<body bgcolor=\"#ffffff\">\n<h1>Authorization Required</h1>\n</body>\n</html>";

	/** Fehlermeldung */
	private static final String authfail = "<html>\n<head>\n<title>\nSLOX WebDAV\n</title>\n<body bgcolor=\"#ffffff\">\n<h1>Authorization Failed</h1>\n</body>\n</html>";

	/** Fehlermeldung */
	private static final String concurrentaccess = "<html>\n<head>\n<title>\nSLOX WebDAV\n</title>\n<body bgcolor=\"#ffffff\">\n<h1>Concurrent Access with different logins not possible!</h1>\n</body>\n</html>";

	/** HTTP Statuscodes */
	protected static final String http_ok = "HTTP/1.1 200 OK";

	protected static final String http_forbidden = "HTTP/1.1 403 Forbidden";

	protected static final String http_not_found = "HTTP/1.1 404 Not Found";

	/* (Kein Javadoc)
	 * @see javax.servlet.Servlet#init(javax.servlet.ServletConfig)
	 */
	public synchronized void init(ServletConfig config) throws ServletException {

		// Stores the config in the base servlet first, because log and the servlet context it uses
		// depend on it.
		super.init(config);

		// Later instances only count themselves and run their own oxinit, since the shared state
		// built below already exists.
		if (initialized) {
			servletnum++;
			// oxinit muss noch aufgerufen werden
			oxinit();
			return;
		}

		// Alle globalen Variablen initialisieren
		if (sessions != null)
			log("Double init.");
		// The table maps user name to Session and is handed to the timeout thread, so both work on
		// the same instance.
		sessions = new Hashtable();

		if (sessionTimeoutThread != null)
			log("Double init.");
		sessionTimeoutThread = new Thread(new SessionTimeoutThread(sessions, this));
		sessionTimeoutThread.start();

		if (dbpool != null)
			log("Double init.");
		// The system property takes precedence over the servlet init parameter; if both are
		// absent, null is passed to loadConf.
		String propfile = System.getProperty("openexchange.propfile");
		if (propfile == null)
			propfile = config.getInitParameter("openexchange.propfile");
		GlobalConfig.loadConf(propfile);

		// Reads values loaded by loadConf just above, so the configuration must be loaded before
		// the LDAP pool is created.
		GlobalLdapPool.initLdapPool(GlobalConfig.getParameter("LDAP_HOST"), GlobalConfig.getParameter("LDAP_BASE"));

		InitWorker initworker = new InitWorker();
		initworker.setProjectInformation();
		
		// The path of the LDAP properties file is taken from the LDAPPROPERTIES entry, read only
		// after the InitWorker step has run.
		InitWorker.loadAndPropagateLdapProperties(new File(ComfireConfig.properties.getProperty("LDAPPROPERTIES")));
		
		try {
			logfilename = ComfireConfig.properties.getProperty("WEBDAVLOGFILE");
			if (ps != null)
				log("Double init.");
			// Opens the log in append mode and redirects both stdout and stderr to it, so the
			// pool's log writer and the stack traces printed in service end up in this file. If
			// opening fails, only a log line is written and startup continues with the previous
			// streams.
			ps = new PrintStream(new FileOutputStream(logfilename, true));
			System.setOut(ps);
			System.setErr(ps);
		} catch (Exception e) {
			log("Can't open logfile \"" + ComfireConfig.properties.getProperty("WEBDAVLOGFILE") + "\" : " + e.getMessage());
		}
		// All four database settings must be present; otherwise init throws and initialized stays
		// false, so the next init starts again from the top.
		if (GlobalConfig.getParameter("db_connection") != null
			&& GlobalConfig.getParameter("db_driver") != null
			&& GlobalConfig.getParameter("db_user") != null
			&& GlobalConfig.getParameter("db_pass") != null) {
			try {
				// Loading the driver class by name registers it with JDBC, and a missing class
				// aborts init.
				Class.forName(GlobalConfig.getParameter("db_driver"));
				// This writer auto-flushes into System.out, which after the redirect above points
				// at the log file.
				PrintWriter logwriter = new PrintWriter(System.out, true);
				dbpool = new DBPool(
					GlobalConfig.getParameter("db_connection"),
					GlobalConfig.getParameter("db_user"),
					GlobalConfig.getParameter("db_pass"));
				dbpool.setLogWriter(logwriter);
			} catch (ClassNotFoundException cnfe) {
				throw new ServletException(
					"Driver for database not found: " + cnfe.getMessage());
			}
		} else {
			throw new ServletException("Load of configuration failed.");
		}
		if (creationdf != null) { log("Double init."); }
		// Produces stamps of the form yyyy-MM-ddTHH:mm:ssZ; the literal Z is only accurate because
		// the zone is fixed to UTC on the next line.
		creationdf =
			new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
		creationdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		if (lastmoddf != null) { log("Double init."); }
		// HTTP date form with English day and month names regardless of the server locale, in GMT.
		lastmoddf =
			new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
		lastmoddf.setTimeZone(TimeZone.getTimeZone("GMT"));
		// The flag and count are set only after every step above succeeded, so after a failed init
		// destroy returns early and does nothing.
		initialized = true;
		servletnum++;

		// oxinit runs last so that subclasses can rely on the config, pool, formats and session
		// table.
		oxinit();
	}

	// init()

	public abstract void oxinit() throws ServletException;

	/* (Kein Javadoc)
	 * @see javax.servlet.Servlet#destroy()
	 */
	public synchronized void destroy() {

		super.destroy();

		// Nur ausfuehren, wenn die Klasse auch schon initialisiert wurde
		if (!initialized)
			return;
		// Nur die letzte Instanz loescht die globalen Daten
		if (--servletnum > 0)
			return;

		// From here on this is the last live instance; only the reference is cleared, while
		// System.out and System.err still point at the stream.
		ps = null;

		// Alle globalen Variablen loeschen
		sessionTimeoutThread.interrupt();
		sessionTimeoutThread = null;
		// Each remaining per-user Session is finalized explicitly; an error is logged and the loop
		// continues with the next user.
		for (Enumeration e = sessions.keys(); e.hasMoreElements();) {
			String uid = (String)e.nextElement();
			Session sess = (Session)sessions.get(uid);
			try {
				sess.finalize();
			} catch (Throwable t) {
				log("Error while killing session.");
				log(t.getMessage());
			}
		}
		sessions = null;

		if (dbpool != null) {
			dbpool.cleanUp();
			dbpool = null;
		}

		// Clearing the flag lets a later init rebuild all shared state from scratch.
		initialized = false;

	}

	// destroy()

	/** Liefert den URL-Pfad des Servlets. */
	protected abstract String getServletUrl();

	/* (Kein Javadoc)
	 * @see javax.servlet.http.HttpServlet#service(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	protected void service(HttpServletRequest req, HttpServletResponse resp)
		throws ServletException, IOException {

		// Session-Bezug erzeugen
		if (req.getSession(true).getValue("de.comfire.webdav.usage") == null)
			req.getSession(false).putValue(
				"de.comfire.webdav.usage",
				new Integer(0));

		// Authentifizierung ueberspringen
		String method = req.getMethod();
		// These two methods skip authentication and are never counted as requests in flight.
		if ("TRACE".equals(method) || "OPTIONS".equals(method)) {
			super.service(req, resp);
			return;
		}

		// Authentifizieren
		String auth = req.getHeader("authorization");
		// The header must start with "basic " in any case and carry at least one more character;
		// otherwise a 401 with a challenge is sent. The counter is not yet incremented at this
		// point, so no decrement is needed.
		if (auth == null
			|| auth.length() <= 6
			|| !auth.substring(0, 6).equalsIgnoreCase("basic ")) {
			resp.setStatus(resp.SC_UNAUTHORIZED);
			resp.setHeader("WWW-Authenticate", "Basic realm=\"SLOX WebDAV\"");
			resp.setContentType("text/html");
			resp.getWriter().println(noauth);
			return;
		}
		// From here the exit paths decrement the counter again, so it keeps counting only requests
		// in flight in this HTTP session.
		incSessionCounter(req.getSession(false));
		// Base64 Decoder einsetzen
		auth = auth.substring(6);
		// The MIME decoder tolerates line breaks and skips characters outside the Base64 alphabet;
		// the bytes are read as ISO-8859-1 and trimmed.
		Base64.Decoder decoder = Base64.getMimeDecoder();
		String userpass =
			new String(decoder.decode(auth), "ISO-8859-1").trim();
		if (userpass.indexOf(":") == -1)
			userpass += ":"; // ohne Passwort
		// Only the first colon splits: "a:b:c" gives user "a" and password "b:c", and a value with
		// no colon gets one appended, so the whole value is the user and the password is empty.
		String user = userpass.substring(0, userpass.indexOf(":"));
		String sessionuser =
			(String)req.getSession(false).getValue("de.comfire.webdav.user");
		// The name "cyrus" and any name ending in "$" get a 403 without a challenge, so the client
		// is not prompted again.
		if ("cyrus".equals(user) || user.endsWith("$")) {
			resp.setStatus(resp.SC_FORBIDDEN);
			resp.setContentType("text/html");
			resp.getWriter().println(authfail);
			decSessionCounter(req.getSession(false));
			return;
		}
		// An HTTP session is bound to the first user name it saw, which is stored on this request;
		// a different name in the same session gets 409 Conflict.
		if (sessionuser != null && !user.equals(sessionuser)) {
			log("Concurrent Access detected!");
			resp.setStatus(resp.SC_CONFLICT);
			resp.setContentType("text/html");
			resp.getWriter().println(concurrentaccess);
			decSessionCounter(req.getSession(false));
			return;
		} else if (sessionuser == null) {
			req.getSession(false).putValue("de.comfire.webdav.user", user);
		}
		String pass = userpass.substring(userpass.indexOf(":") + 1);
		// substring never returns null here, so only blank passwords reach this branch, which
		// answers with a 401 challenge.
		if (pass == null || pass.trim().length() == 0) {
			resp.setStatus(resp.SC_UNAUTHORIZED);
			resp.setHeader("WWW-Authenticate", "Basic realm=\"SLOX WebDAV\"");
			resp.setContentType("text/html");
			resp.getWriter().println(authfail);
			decSessionCounter(req.getSession(false));
			return;
		}
		// The password is stored only on the first authenticated request of the HTTP session.
		if (req.getSession(false).getValue("de.comfire.webdav.pass") == null)
			req.getSession(false).putValue("de.comfire.webdav.pass", pass);
		nasObjectWrapper no;
		Session sess;
		// On the first request for a user name, a Session is built and its wrapper initialized on
		// a pooled connection. The Session enters the table only if init succeeds. A
		// NamingException is treated as bad credentials: 401, HTTP session invalidated and Session
		// finalized.
		if (!sessions.containsKey(user)) {
			log("NEW SESSION FOR: " + user);
			no = new nasObjectWrapper();
			sess = new Session(no);
			// This request is counted against the Session here, and decUser near the end of
			// service balances it.
			sess.incUser();
			no.setUser(user);
			no.setPass(pass);
			if (no.con == null) {
				no.con = dbpool.getCon();
				if (no.con == null) {
					decSessionCounter(req.getSession(false));
					throw new ServletException("Can't get connection to database.");
				}
			}
			try {
				no.init();
				sessions.put(user, sess);
			} catch (NamingException ne) {
				dbpool.releaseCon(no.con);
				no.con = null;

				decSessionCounter(req.getSession(false));

				resp.setStatus(resp.SC_UNAUTHORIZED);
				resp.setHeader("WWW-Authenticate", "Basic realm=\"SLOX WebDAV\"");
				resp.setContentType("text/html");
				resp.getWriter().println(authfail);

				req.getSession(false).invalidate();
				sessions.remove(user);

				try {
					sess.finalize();
				} catch (Throwable t) {
					log("Error while killing session.");
					log(t.getMessage());
				}
				return;
			}
			// The connection served only for init; each request below gets its own from the pool.
			dbpool.releaseCon(no.con);
			no.con = null;
		} else {
			// For a known user, the password is compared with the one the Session was created
			// with. On a mismatch with no other request in flight in this HTTP session, the
			// Session is dropped from the table and finalized, so the next attempt initializes a
			// fresh one.
			sess = (Session)sessions.get(user);

			sess.incUser(); // Benutzerzaehler erhoehen

			// Resetting the idle time keeps the timeout thread from expiring a Session that is in
			// use.
			sess.resetIdle();
			if (!pass.equals(sess.getNO().getPassword())) {
				resp.setStatus(resp.SC_UNAUTHORIZED);
				resp.setHeader("WWW-Authenticate", "Basic realm=\"SLOX WebDAV\"");
				resp.setContentType("text/html");
				resp.getWriter().println(authfail);
				decSessionCounter(req.getSession(false));
				if (getSessionCounter(req.getSession(false)) == 0) {
					req.getSession(false).invalidate();
					sessions.remove(user);
					try {
						sess.finalize();
					} catch (Throwable t) {
						log("Error while killing session.");
						log(t.getMessage());
					}
				}
				return;
			}
		}
		try {
			// Each request works on a clone with its own connection, so concurrent requests for
			// one user do not share a connection; only the global map is merged back at the end.
			no = (nasObjectWrapper)sess.getNO().clone(); // Object Clonen
		} catch (CloneNotSupportedException cnse) {
			throw new ServletException(
				"Can't clone nasObjectWrapper: " + cnse.getMessage());
		}
		no.con = dbpool.getCon();
		if (no.con == null) {
			decSessionCounter(req.getSession(false));
			throw new ServletException("Can't get connection to database.");
		}
		// Attributes are set only when absent, so the wrapper and connection stored are those of
		// the first request in this HTTP session.
		if (req.getSession(false).getValue("de.comfire.webdav.nasObject") == null) {
			req.getSession(false).putValue("de.comfire.webdav.nasObject", no);
		}
		if (req.getSession(false).getValue("de.comfire.webdav.sql") == null)
			req.getSession(false).putValue("de.comfire.webdav.sql", no.con);
		if (req
			.getSession(false)
			.getValue("de.comfire.webdav.memberingroups") == null) {
			// Groups are looked up via LDAP once per HTTP session; an empty result closes the
			// handle, releases the user count and connection, and fails the request.
			HashSet groups = new HashSet();
			UserGroupHandle ugh = Factory.newUserGroupHandle(no.getLDAP());
			groups.addAll(ugh.getGroupsForUser(user));
			if (groups.isEmpty()) {
				ugh.close();
				sess.decUser();
				dbpool.releaseCon(no.con);
				no.con = null;
				decSessionCounter(req.getSession(false));
				throw new ServletException(
					"User \"" + user + "\" does not belong to any group.");
			}
			req
				.getSession(false)
				.putValue("de.comfire.webdav.memberingroups", groups);
			ugh.close();
		}
		// FileNotFoundException becomes 404, and anything else is printed to the redirected stderr
		// and becomes 500 unless the response is already committed. Nothing propagates, so the
		// cleanup below always runs.
		try {
			super.service(req, resp);
		} catch (FileNotFoundException fnfe) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
		} catch (Throwable t) {
			t.printStackTrace(System.err);
			if (!resp.isCommitted())
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		// When the last in-flight request of this HTTP session ends, every stored attribute is
		// removed and the session invalidated, so the next request authenticates from scratch.
		decSessionCounter(req.getSession(false));
		if (getSessionCounter(req.getSession(false)) == 0) {
			req.getSession(false).removeValue("de.comfire.webdav.user");
			req.getSession(false).removeValue("de.comfire.webdav.pass");
			req.getSession(false).removeValue("de.comfire.webdav.nasObject");
			req.getSession(false).removeValue("de.comfire.webdav.ldap");
			req.getSession(false).removeValue("de.comfire.webdav.sql");
			req
				.getSession(false)
				.removeValue("de.comfire.webdav.memberingroups");
			req.getSession(false).invalidate();
		}
		sess.decUser(); // Benutzeranzahl dek.
		dbpool.releaseCon(no.con);
		no.con = null;
		// Values the handler left in the clone's global map are merged into the shared wrapper for
		// this user's later requests; keys present in both take the clone's value.
		sess.getNO().global.putAll(no.global); // Global zurueckschreiben
	}

	// service(HttpServletRequest, HttpServletResponse)

	/** Sucht eine Session heraus. Erzeugt eine neue, wenn keine gefunden wurde. */
	private static final synchronized Session getSession(
		String user,
		String pass)
		throws NamingException {
		// Synchronized on the class, this creates or finds the Session for a user. A new Session
		// enters the table before init runs, a missing pool connection yields null, and a wrong
		// password throws NamingException. Unlike service, the connection stays on the shared
		// wrapper.
		nasObjectWrapper no;
		Session sess;
		if (!sessions.containsKey(user)) {
			System.out.println("NEW SESSION FOR: " + user);
			no = new nasObjectWrapper();
			sess = new Session(no);
			sessions.put(user, sess);
			no.setUser(user);
			no.setPass(pass);
			if (no.con == null) {
				no.con = dbpool.getCon();
				if (no.con == null)
					return null;
			}
			no.init(); // NamingException wird nach oben durchgereicht
		} else {
			sess = (Session)sessions.get(user);
			sess.resetIdle();
			no = sess.getNO();
			if (!pass.equals(no.getPassword()))
				throw new NamingException();
			if (no.con == null) {
				no.con = dbpool.getCon();
				if (no.con == null)
					return null;
			}
		}
		return sess;
	}

	// getSession(String, String)

	/** Liefert den Pfad aus der Request-URI hinter dem letzten Teil der
	 * Servlet-URL, ohne abschliessenden Slash und dekodiert. */
	protected String getUrl(HttpServletRequest req)
		throws UnsupportedEncodingException {
		String url = req.getRequestURI();
		String urlpart = getServletUrl();
		// Only the last segment of the servlet URL is matched, at its first occurrence in the URI.
		// Example: servlet URL /servlet/dav.x gives "dav.x", and URI /servlet/dav.x/a%20b/ becomes
		// "/a%20b" before URLCoder.decode. A servlet URL ending in '/' is searched whole, and
		// without a match the full URI is kept.
		int lastslash = urlpart.lastIndexOf('/');
		if (lastslash != -1 && lastslash != urlpart.length() - 1) {
			urlpart = urlpart.substring(lastslash + 1);
		}
		int pos = url.indexOf(urlpart);
		if (pos != -1) {
			url = url.substring(pos + urlpart.length());
		}
		if (url.endsWith("/"))
			url = url.substring(0, url.length() - 1);
		url = URLCoder.decode(url);
		return url;
	}

	// getUrl(HttpServletRequest)

	/** Liest den Depth Header. Wenn der Header nicht vorhanden ist, wird
	 * "infInity" zurueckgegeben. */
	protected static String getDepth(HttpServletRequest req) {
		// The value is returned as sent; a missing header becomes the literal "infInity", so
		// callers must compare with that spelling or ignore case.
		String depth = req.getHeader("Depth");
		if (depth == null)
			depth = "infInity";
		return depth;
	}

	// getDepth(HttpServletRequest)

	/** Liefert einen DocumentBuilder. */
	protected static DocumentBuilder getDocumentBuilder()
		throws ServletException {
		try {
			DocumentBuilderFactory dfactory =
				DocumentBuilderFactory.newInstance();
			// Namespace awareness lets callers match elements by namespace URI rather than prefix.
			// The three features and disabled expansion stop the parser from loading external
			// entities or DTDs named in a request body, and a parser that rejects a feature fails
			// here.
			dfactory.setNamespaceAware(true);
			// Externe Entities und DTDs nicht aufloesen
			dfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dfactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dfactory.setExpandEntityReferences(false);
			return dfactory.newDocumentBuilder();
		} catch (ParserConfigurationException pce) {
			throw new ServletException(
				"ParserConfigurationException: " + pce.getMessage());
		}
	}

	// getDocumentBuilder()

	/** Liefert ein Document oder null, falls keins gefunden wurde. */
	protected Document getDocument(
		HttpServletRequest req,
		DocumentBuilder builder)
		throws ServletException, IOException {
		Document doc = null;
		// A body is parsed only when its Content-Length is positive; an unknown length, reported
		// as -1, yields null just like an empty body.
		if (req.getContentLength() > 0) {
			try {
				doc = builder.parse(req.getInputStream());
			} catch (SAXException se) {
				throw new ServletException("SAXException: " + se.getMessage());
			}
		}
		return doc;
	}

	// getDocument(HttpServletRequest, DocumentBuilder)

	/** Getting XML document from request stream. */
	protected org.jdom.Document getXmlDocument(HttpServletRequest req)
		throws ServletException, Exception {
		SAXBuilder builder = null;
		org.jdom.Document doc = null;
		// Same rules as for the DOM parser, but parse errors propagate to the caller as thrown,
		// without wrapping.
		if (req.getContentLength() > 0) {
			builder = new SAXBuilder();
			// Externe Entities und DTDs nicht aufloesen
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			doc = builder.build(req.getInputStream());
		}
		return doc;
	}

	// end getXmlDocument

	/** This method checks, if a specify object already exists in the respeciply
	 * table.
	 * @param no the nasObjectWraooer object
	 * @param sloxid the unique id of the object - the sloxid
	 * @param tablename the name of the table, where the search is doing
	 * @return true, if already an entry exists with the sloxid
	 */
	public boolean existsObject(
		nasObjectWrapper no,
		String sloxid,
		String tablename) {
		boolean exists = false;
		String sql = null;
		NasResultSet nr = null;
		ResultSet rs = null;
		try {
			// Quotes und Backslashes im Literal maskieren
			String escapedId = sloxid == null
				? null
				: sloxid.replace("\\", "\\\\").replace("'", "''");
			sql =
				"SELECT intfield01 FROM "
					+ tablename
					+ " WHERE intfield01 LIKE '"
					+ escapedId
					+ '\'';
			nr = new NasResultSet(no.con);
			rs = nr.getResultSet(sql);
			// True when at least one row matches; any exception, for example from a null
			// connection, is swallowed and yields false.
			exists = rs.next();
			rs.close();
		} catch (Exception exc) {
		}
		return exists;
	}

	/** This method returns the mapped field for a given property.
	 * @param property The property string, whic must be replaces
	 * @return retval The mapped field, if found, an empty string otherwise
	 */
	public String getMappedField(String property, ArrayList fields, ArrayList names) {
		String retval = "";
		try {
			// Names are matched without regard to case, and the field at the same index is
			// returned. A null name or a fields list shorter than names ends in the catch and
			// yields an empty string.
			for (int i = 0; i < names.size(); i++) {
				if (property
					.toLowerCase()
					.equals(names.get(i).toString().toLowerCase())) {
					retval = fields.get(i).toString();
					return retval;
				}

			}
		} catch (Exception exc) {
		}
		return retval;
	}

	/** Increments the user variable within a session.
	 * @param sess A HttpSession
	 */
	private static final synchronized void incSessionCounter(HttpSession sess) {
		// Counts one more request in flight; an absent counter reads as 0, so the first call
		// stores 1.
		sess.putValue(
			"de.comfire.webdav.usage",
			new Integer(getSessionCounter(sess) + 1));
	}

	/** Decrements the user variable within a session.
	 * @param sess A HttpSession
	 */
	private static final synchronized void decSessionCounter(HttpSession sess) {
		// Counts one request less; from an absent counter this stores -1.
		sess.putValue(
			"de.comfire.webdav.usage",
			new Integer(getSessionCounter(sess) - 1));
	}

	/** Gets the sessioncounter value.
	 * @param sess A HttpSession
	 * @return 0 if no counter is stored in the session
	 */
	private static final synchronized int getSessionCounter(HttpSession sess) {
		int retval = 0;
		Integer usage = (Integer)sess.getValue("de.comfire.webdav.usage");
		if (usage != null) {
			retval = usage.intValue();
		}
		return retval;
	}

}
