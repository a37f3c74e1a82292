package com.calralia;

import com.calralia.groupware.InitWorker;
import com.calralia.groupware.ldap.GlobalLdapPool;
import com.calralia.groupware.nasObjectWrapper;
import com.calralia.server.ComfireConfig;
import com.calralia.stubs.DirectoryServer;
import com.calralia.stubs.MailServer;
import com.calralia.tools.conf.GlobalConfig;

import com.icegreen.greenmail.util.GreenMail;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.io.File;

/**
 * The directory and mail stand-ins in-process (started once, on free ports), and demo logins.
 */
public class TestDirectory {

	private static InMemoryDirectoryServer server;

	private static GreenMail mail;

	/**
	 * Loads the shipped settings and LDAP names and points the directory pool and the SMTP port
	 * at the stand-ins.
	 */
	public static synchronized void start() throws Exception {
		// The servers start once per JVM, with port 0 so each one picks a free port. Later calls
		// reuse them.
		if (server == null) {
			server = DirectoryServer.start(0, new File("../stubs/directory"));
			mail = MailServer.start(0);
		}
		TestDatabase.loadSettings();
		// The overrides follow loadSettings. The pool is initialised only after LDAP_HOST is set,
		// because it reads that parameter.
		ComfireConfig.properties.setProperty("LDAP_HOST", "localhost:" + server.getListenPort());
		ComfireConfig.properties.setProperty("SMTP_PORT", "" + mail.getSmtp().getPort());
		InitWorker.loadAndPropagateLdapProperties(new File(GlobalConfig.getParameter("LDAPPROPERTIES")));
		GlobalLdapPool.initLdapPool(GlobalConfig.getParameter("LDAP_HOST"), GlobalConfig.getParameter("LDAP_BASE"));
	}

	public static int port() {
		// Valid only after start(); before it the server is null.
		return server.getListenPort();
	}

	/** The mail stand-in: the mails it received. */
	public static GreenMail mail() {
		return mail;
	}

	/** A demo user (password "secret") logged in as SloxServlet does it, with a connection of its own. */
	public static nasObjectWrapper login(String user) throws Exception {
		start();
		nasObjectWrapper no = new nasObjectWrapper();
		no.setUser(user);
		no.setPass("secret");
		// Each call opens a new connection, which the caller must close, as TestSessions does.
		no.con = TestDatabase.connect();
		no.init();
		return no;
	}
}
