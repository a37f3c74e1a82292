package com.calralia.thread;

import com.calralia.groupware.ComfireUserLdapValues;
import com.calralia.server.ComfireLogger;
import com.calralia.tools.conf.GlobalConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

/**
 * The session object of a logged-in user: the database connection of the request, the session
 * store (global) and the request values (user).
 *
 * Keys of global: NAS_USER (the uid), FULLNAME, EMAIL, LANGUAGE, memberingroups (the user's
 * groups as a quoted, comma separated SQL list), INTRANET-RIGHTS, smtpport.
 */
public class nasObject {

	/** The name of the entity that stands for all users and groups. */
	private static final String allgroupsandusers = "all_ox_users_and_ox_groups";

	public Connection con;

	/**
	 * global lives for the session, while user holds the values of the current request.
	 */
	public HashMap global;

	public Hashtable user;

	/** The page the request goes on to. */
	public String site;

	/** The output of the page; the HTML components write to it. */
	public OutputStream out;

	/** HTML that a component made for the page to take (HTMLMagicSelect). */
	public String value;

	/** The URL of the servlet that serves the pages; it sets it. */
	public String url;

	/** The URL of the images of the pages, ending in "/". */
	public static String imgDir = "/images/";

	/** The texts of the codes: language -> Properties. */
	private static HashMap codes = new HashMap();

	public String getUser() {
		return (String) global.get("NAS_USER");
	}

	/**
	 * @return the user's id in the member tables: the uid
	 */
	public String getPUID() {
		// The member tables store the uid, so this is the same as getUser.
		return getUser();
	}

	public ComfireUserLdapValues getLDAP() {
		return new ComfireUserLdapValues(global);
	}

	/**
	 * @return the text of the code in the user's language, from the file
	 * HTMLPATH/&lt;language&gt;/codes.properties (UTF-8); the code itself if it has none
	 */
	public String getCode(String code) {
		Properties texts;
		// The lock covers the whole load, so concurrent requests read a language's file only once.
		synchronized (codes) {
			texts = (Properties) codes.get(getLanguage());
			if (texts == null) {
				texts = new Properties();
				File file = new File(new File(GlobalConfig.getParameter("HTMLPATH"), getLanguage()), "codes.properties");
				try {
					InputStreamReader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
					texts.load(reader);
					reader.close();
				} catch (IOException ioe) {
					ComfireLogger.log(new StringBuffer("Can't read the texts ").append(file).append(": ").append(ioe).toString(), 1);
				}
				// An unreadable file still caches an empty Properties. Its codes then show as
				// themselves until restart, with no second read.
				codes.put(getLanguage(), texts);
			}
		}
		// A code with no text comes back unchanged.
		return texts.getProperty(code, code);
	}

	/**
	 * @return the id of the session the request belongs to (its value NAS_ID)
	 */
	public String getId() {
		return (String) user.get("NAS_ID");
	}

	public String getUrl() {
		return url;
	}

	public String getLanguage() {
		return (String) global.get("LANGUAGE");
	}

	public String getUserEmail() {
		return (String) global.get("EMAIL");
	}

	public String getSmtpServer() {
		return GlobalConfig.getParameter("SMTP_SERVER");
	}

	public String getMemberInGroups() {
		return (String) global.get("memberingroups");
	}

	public String getAllGroupsAndUsersString() {
		return allgroupsandusers;
	}

	/**
	 * Both maps start empty. init fills global, and getUser gives null until setUser.
	 */
	public nasObject() {
		global = new HashMap();
		user = new Hashtable();
	}
}
