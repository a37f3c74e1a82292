package com.calralia;

import com.calralia.groupware.InitWorker;
import com.calralia.groupware.ldap.GlobalLdapPool;
import com.calralia.groupware.nasObjectWrapper;
import com.calralia.server.ComfireConfig;
import com.calralia.stubs.DirectoryServer;
import com.calralia.tools.conf.GlobalConfig;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.io.File;

/**
 * The directory stand-in in-process (started once, on a free port), and demo logins.
 */
public class TestDirectory {

	private static InMemoryDirectoryServer server;

	/** Loads the shipped settings and LDAP names and points the directory pool at the stand-in. */
	public static synchronized void start() throws Exception {
		if (server == null)
			server = DirectoryServer.start(0, new File("../stubs/directory"));
		TestDatabase.loadSettings();
		ComfireConfig.properties.setProperty("LDAP_HOST", "localhost:" + server.getListenPort());
		InitWorker.loadAndPropagateLdapProperties(new File(GlobalConfig.getParameter("LDAPPROPERTIES")));
		GlobalLdapPool.initLdapPool(GlobalConfig.getParameter("LDAP_HOST"), GlobalConfig.getParameter("LDAP_BASE"));
	}

	public static int port() {
		return server.getListenPort();
	}

	/** A demo user (password "secret") logged in as SloxServlet does it, with a connection of its own. */
	public static nasObjectWrapper login(String user) throws Exception {
		start();
		nasObjectWrapper no = new nasObjectWrapper();
		no.setUser(user);
		no.setPass("secret");
		no.con = TestDatabase.connect();
		no.init();
		return no;
	}
}
