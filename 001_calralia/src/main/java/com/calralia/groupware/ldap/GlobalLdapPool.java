package com.calralia.groupware.ldap;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

/**
 * Pool of anonymous contexts to the directory, for the whole program. Names are relative to the
 * base. Before initLdapPool, getContext gives null and releaseContext takes null.
 */
public class GlobalLdapPool {

	/**
	 * env is null before initLdapPool and after stopLdapPool. That null is what makes getContext
	 * return null.
	 */
	private static Hashtable env = null;

	/**
	 * These are idle anonymous contexts. getContext takes the first one, and releaseContext
	 * appends.
	 */
	private static LinkedList unused = new LinkedList();

	// don't instantiate
	private GlobalLdapPool() {
	}

	/**
	 * @param host host:port of the directory
	 * @param base the base of all names, e.g. dc=calralia,dc=example
	 */
	public static synchronized void initLdapPool(String host, String base) {
		env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, new StringBuffer("ldap://").append(host).append('/').append(base).toString());
	}

	public static synchronized void stopLdapPool() {
		for (Iterator it = unused.iterator(); it.hasNext();) {
			try {
				((LdapContext) it.next()).close();
			} catch (NamingException ne) {
				// ignore
			}
		}
		unused.clear();
		env = null;
	}

	public static synchronized LdapContext getContext() throws NamingException {
		if (env == null)
			return null;
		if (!unused.isEmpty())
			return (LdapContext) unused.removeFirst();
		return new InitialLdapContext(env, null);
	}

	public static synchronized void releaseContext(LdapContext context) throws NamingException {
		if (context == null)
			return;
		// After stopLdapPool a returned context is closed rather than kept.
		if (env == null)
			context.close();
		else
			unused.add(context);
	}

	/**
	 * A context bound as the given entry; a wrong password is an AuthenticationException.
	 * @param dn the full name of the entry
	 */
	public static LdapContext getContext(String dn, String password) throws NamingException {
		// The environment is copied so that the credentials never enter the shared anonymous env.
		// env must be set here. A context bound this way is never pooled, so the caller closes it.
		Hashtable userenv = new Hashtable(env);
		userenv.put(Context.SECURITY_AUTHENTICATION, "simple");
		userenv.put(Context.SECURITY_PRINCIPAL, dn);
		userenv.put(Context.SECURITY_CREDENTIALS, password);
		return new InitialLdapContext(userenv, null);
	}
}
