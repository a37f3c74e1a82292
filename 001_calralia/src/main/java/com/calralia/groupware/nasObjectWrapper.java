/*
 * Logs a user in and fills the session store. Callers call setUser, then setPass, and set con
 * before init. init finds the user's entry through an anonymous pooled context and returns that
 * context to the pool. It then checks the password by binding as the entry. Last, it writes the
 * name, mail, language, SMTP port, the user's groups as a quoted SQL list, and the rights from
 * usr_general_rights into global, which the nasObject getters read back.
 */
package com.calralia.groupware;

import com.calralia.groupware.ldap.Factory;
import com.calralia.groupware.ldap.GlobalLdapPool;
import com.calralia.groupware.ldap.UserGroupHandle;
import com.calralia.server.ComfireConfig;
import com.calralia.thread.nasObject;
import com.calralia.tools.conf.GlobalConfig;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import javax.naming.AuthenticationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

/**
 * The session object of a login: setUser and setPass, then init() with con set.
 */
public class nasObjectWrapper extends nasObject implements Cloneable {

	private String pass;

	public void setUser(String user) {
		global.put("NAS_USER", user);
	}

	public void setPass(String pass) {
		this.pass = pass;
	}

	public String getPassword() {
		return pass;
	}

	/**
	 * Binds to the directory as the user (a wrong password is a NamingException) and loads the
	 * user's values into global, the rights from usr_general_rights through con.
	 */
	public void init() throws NamingException {
		String user = getUser();
		LdapContext context = GlobalLdapPool.getContext();
		// The pool gives null until initLdapPool has set its environment.
		if (context == null)
			throw new NamingException("The directory is not set up.");
		SearchResult entry;
		try {
			String[] attributes = { prop("USER_FORENAME"), prop("USER_SURNAME"), prop("USER_MAIL"), prop("USER_LANGUAGE") };
			// The uid goes in as filter argument {0}, so JNDI escapes it. The count limit of 1
			// keeps only the first matching entry.
			NamingEnumeration ne = context.search(prop("USER_BASE"),
				"(&(objectClass=" + prop("USER_OBJECTCLASS") + ")(" + prop("USER_ID") + "={0}))", new Object[] { user },
				new SearchControls(SearchControls.SUBTREE_SCOPE, 1, 0, attributes, false, false));
			// An unknown uid throws the same exception type as a wrong password.
			if (!ne.hasMore())
				throw new AuthenticationException(new StringBuffer("No user ").append(user).toString());
			entry = (SearchResult) ne.next();
			ne.close();
		} finally {
			// The anonymous context goes back to the pool even when the search throws.
			GlobalLdapPool.releaseContext(context);
		}
		// an empty password would be an unauthenticated bind, which any name passes
		if (pass == null || pass.length() == 0)
			throw new AuthenticationException("No password");
		// The bind only checks the password. Its context is closed at once and never pooled, since
		// it is bound as the user.
		GlobalLdapPool.getContext(entry.getNameInNamespace(), pass).close();

		Attributes attrs = entry.getAttributes();
		String forename = value(attrs, prop("USER_FORENAME"));
		String surname = value(attrs, prop("USER_SURNAME"));
		// For example, forename Ann and surname Lee give "Ann Lee". A missing forename gives the
		// surname alone.
		global.put("FULLNAME", forename == null ? surname : new StringBuffer(forename).append(' ').append(surname).toString());
		global.put("EMAIL", value(attrs, prop("USER_MAIL")));
		String language = value(attrs, prop("USER_LANGUAGE"));
		global.put("LANGUAGE", language == null ? prop("DEFAULT_LANGUAGE") : language);
		global.put("smtpport", GlobalConfig.getParameter("SMTP_PORT"));

		UserGroupHandle ugh = Factory.newUserGroupHandle(getLDAP());
		StringBuffer groups = new StringBuffer();
		for (Iterator it = ugh.getGroupsForUser(user).iterator(); it.hasNext();) {
			if (groups.length() > 0)
				groups.append(',');
			// Each name is quoted and its quotes are doubled, so O'Neil becomes 'O''Neil'. Names
			// are joined with commas, as in 'a','b'.
			groups.append('\'').append(((String) it.next()).replace("'", "''")).append('\'');
		}
		ugh.close();
		// With no groups the value is still the list '' rather than an empty string.
		global.put("memberingroups", groups.length() == 0 ? "''" : groups.toString());
		global.put("INTRANET-RIGHTS", loadRights(user));
	}

	private static String prop(String name) {
		return ComfireConfig.properties.getProperty(name);
	}

	private static String value(Attributes attrs, String name) throws NamingException {
		Attribute a = attrs.get(name);
		return a == null ? null : (String) a.get();
	}

	/**
	 * @return the names of the rights granted to the user ('y' in usr_general_rights), comma
	 * separated
	 */
	private String loadRights(String user) throws NamingException {
		StringBuffer rights = new StringBuffer();
		try {
			PreparedStatement ps = con.prepareStatement("SELECT * FROM usr_general_rights WHERE login = ?");
			ps.setString(1, user);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				ResultSetMetaData md = rs.getMetaData();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					// Every column except login whose value is exactly y counts as a right. For
					// example, calendar='y' and tasks='n' give "calendar".
					if (!"login".equals(md.getColumnName(i)) && "y".equals(rs.getString(i))) {
						if (rights.length() > 0)
							rights.append(',');
						rights.append(md.getColumnName(i));
					}
				}
			}
			rs.close();
			ps.close();
		} catch (SQLException se) {
			// Database errors are rethrown as NamingException, so init throws a single checked
			// exception type.
			throw new NamingException(new StringBuffer("Can't load the rights of ").append(user).append(": ").append(se.getMessage()).toString());
		}
		return rights.toString();
	}

	/**
	 * A copy with its own global and user maps.
	 */
	public Object clone() throws CloneNotSupportedException {
		// super.clone shares every field. global and user are copied here so that changes to the
		// copy's maps stay out of the original. con and pass stay shared.
		nasObjectWrapper retval = (nasObjectWrapper) super.clone();
		retval.global = new HashMap(global);
		retval.user = new Hashtable(user);
		return retval;
	}
}
