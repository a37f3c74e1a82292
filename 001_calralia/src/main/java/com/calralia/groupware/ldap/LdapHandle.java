package com.calralia.groupware.ldap;

import com.calralia.server.ComfireConfig;
import com.calralia.server.ComfireLogger;

import java.util.ArrayList;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.SizeLimitExceededException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;

/**
 * What the directory handles share: a pooled context, searches limited to SIZELIMIT entries and
 * the names of the LDAP properties file (ComfireConfig.properties).
 */
abstract class LdapHandle {

	/**
	 * This is null when the pool is not set up or no context could be made. Every search then
	 * returns nothing.
	 */
	private LdapContext context;

	/**
	 * Each search resets this, so it only describes the most recent one.
	 */
	private boolean sizelimit;

	LdapHandle() {
		try {
			context = GlobalLdapPool.getContext();
		} catch (NamingException ne) {
			ComfireLogger.log(new StringBuffer("No context to the directory: ").append(ne).toString(), 1);
		}
	}

	static String property(String name) {
		return ComfireConfig.properties.getProperty(name);
	}

	/**
	 * @return true if the last search found more entries than SIZELIMIT
	 */
	public boolean isSizeLimit() {
		return sizelimit;
	}

	public void close() {
		try {
			GlobalLdapPool.releaseContext(context);
		} catch (NamingException ne) {
			// ignore
		}
		// Nulling the field makes a second close pass null, which releaseContext ignores, instead
		// of pooling one context twice.
		context = null;
	}

	/**
	 * Searches the entries below base that match filter (with {0}, {1} for the args) and gives
	 * their values of the attributes, one String[] per entry (null for a missing value).
	 * Errors are logged and give what was found.
	 */
	ArrayList search(String base, String filter, Object[] args, String[] attributes) {
		sizelimit = false;
		ArrayList retval = new ArrayList();
		if (context == null)
			return retval;
		try {
			// JNDI fills {0}, {1} from args with filter escaping, so characters such as * or ( in
			// an argument match literally.
			NamingEnumeration ne = context.search(base, filter, args, controls(attributes));
			while (ne.hasMore()) {
				Attributes attrs = ((SearchResult) ne.next()).getAttributes();
				String[] values = new String[attributes.length];
				for (int i = 0; i < attributes.length; i++) {
					Attribute a = attrs.get(attributes[i]);
					// Only the first value of a multi-valued attribute is kept.
					values[i] = a == null ? null : (String) a.get();
				}
				retval.add(values);
			}
		} catch (SizeLimitExceededException slee) {
			// The entries read before the limit was hit stay in retval. Callers check isSizeLimit.
			sizelimit = true;
		} catch (NamingException ne) {
			ComfireLogger.log(new StringBuffer("Directory search failed: ").append(ne).toString(), 1);
		}
		return retval;
	}

	/**
	 * A search of the subtree for the attributes, limited to SIZELIMIT entries.
	 */
	private SearchControls controls(String[] attributes) {
		// SIZELIMIT must be set to a number, or parseLong throws. A time limit of 0 means no
		// limit. Only the named attributes are returned.
		return new SearchControls(SearchControls.SUBTREE_SCOPE, Long.parseLong(property("SIZELIMIT")), 0, attributes, false, false);
	}

	/**
	 * All values of one attribute of the entries below base that match filter.
	 */
	ArrayList searchAll(String base, String filter, Object[] args, String attribute) {
		sizelimit = false;
		ArrayList retval = new ArrayList();
		if (context == null)
			return retval;
		try {
			NamingEnumeration ne = context.search(base, filter, args, controls(new String[] { attribute }));
			while (ne.hasMore()) {
				Attribute a = ((SearchResult) ne.next()).getAttributes().get(attribute);
				// Every value of the attribute is added. An entry without the attribute adds
				// nothing.
				for (int i = 0; a != null && i < a.size(); i++)
					retval.add(a.get(i));
			}
		} catch (SizeLimitExceededException slee) {
			sizelimit = true;
		} catch (NamingException ne) {
			ComfireLogger.log(new StringBuffer("Directory search failed: ").append(ne).toString(), 1);
		}
		return retval;
	}

	/**
	 * The full name (DN) of the first entry below base that matches filter, or null.
	 */
	String findDN(String base, String filter, Object[] args) {
		if (context == null)
			return null;
		try {
			NamingEnumeration ne = context.search(base, filter, args,
				new SearchControls(SearchControls.SUBTREE_SCOPE, 1, 0, new String[0], false, false));
			if (ne.hasMore())
				return ((SearchResult) ne.next()).getNameInNamespace();
		} catch (NamingException ne) {
			ComfireLogger.log(new StringBuffer("Directory search failed: ").append(ne).toString(), 1);
		}
		return null;
	}

	/**
	 * The names of the entries: the values of the last RDN of each DN, e.g. alice of
	 * uid=alice,ou=users.
	 */
	static ArrayList rdnValues(ArrayList dns) {
		ArrayList retval = new ArrayList();
		for (int i = 0; i < dns.size(); i++) {
			try {
				LdapName name = new LdapName((String) dns.get(i));
				// LdapName counts RDNs from the right, so size() - 1 is the leftmost one. For
				// uid=alice,ou=users this gives alice.
				retval.add(name.getRdn(name.size() - 1).getValue());
			} catch (NamingException ne) {
				// A value that is no valid DN is logged and skipped, and the rest are still
				// returned.
				ComfireLogger.log(new StringBuffer("Not a name: ").append(dns.get(i)).toString(), 1);
			}
		}
		return retval;
	}

	/**
	 * A filter that matches names containing the pattern, or all names if it is empty.
	 */
	static String containsFilter(String objectclass, String attribute, String pattern) {
		// A presence filter matches every entry of the class. The args are still passed, but this
		// filter has no {0}.
		if (pattern == null || pattern.length() == 0)
			return new StringBuffer("(&(objectClass=").append(objectclass).append(")(").append(attribute).append("=*))").toString();
		// The pattern goes in as {0} between the wildcards, so it is escaped and matched as a
		// substring.
		return new StringBuffer("(&(objectClass=").append(objectclass).append(")(").append(attribute).append("=*{0}*))").toString();
	}
}
