package com.calralia.thread;

import com.calralia.groupware.ComfireUserLdapValues;
import com.calralia.tools.conf.GlobalConfig;

import java.sql.Connection;
import java.util.HashMap;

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

	public HashMap global;

	public HashMap user;

	/** The page the request goes on to. */
	public String site;

	public String getUser() {
		return (String) global.get("NAS_USER");
	}

	/**
	 * @return the user's id in the member tables: the uid
	 */
	public String getPUID() {
		return getUser();
	}

	public ComfireUserLdapValues getLDAP() {
		return new ComfireUserLdapValues(global);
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

	public nasObject() {
		global = new HashMap();
		user = new HashMap();
	}
}
