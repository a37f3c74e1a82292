package com.calralia.groupware.ldap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Users and groups of the directory (names from the LDAP properties file). Get one from
 * Factory.newUserGroupHandle and close it after use.
 */
public class UserGroupHandle extends LdapHandle {

	/**
	 * This order fixes the index of each value in a search result: 0 uid, 1 forename, 2 surname.
	 * fsNames and getForeSureName read by these indexes.
	 */
	private static final String[] names = { "USER_ID", "USER_FORENAME", "USER_SURNAME" };

	UserGroupHandle() {
		super();
	}

	private String[] userAttributes() {
		String[] retval = new String[names.length];
		for (int i = 0; i < names.length; i++)
			retval[i] = property(names[i]);
		return retval;
	}

	/**
	 * attribute is a properties key. The value itself is bound as {0}.
	 */
	private String userFilter(String attribute) {
		return new StringBuffer("(&(objectClass=").append(property("USER_OBJECTCLASS")).append(")(")
			.append(property(attribute)).append("={0}))").toString();
	}

	private String groupFilter(String attribute) {
		return new StringBuffer("(&(objectClass=").append(property("GROUP_OBJECTCLASS")).append(")(")
			.append(property(attribute)).append("={0}))").toString();
	}

	/**
	 * @return uid -> "Surname, Forename" of the found users
	 */
	private Map fsNames(ArrayList found) {
		TreeMap retval = new TreeMap();
		for (int i = 0; i < found.size(); i++) {
			String[] values = (String[]) found.get(i);
			// A later entry with the same uid replaces an earlier one.
			retval.put(values[0], glue(values[2], values[1]));
		}
		return retval;
	}

	/**
	 * ("Doe", "Jane") gives "Doe, Jane". With one of the two missing, only the other is given, and
	 * with both missing the result is "".
	 */
	private static String glue(String surname, String forename) {
		StringBuffer sb = new StringBuffer();
		if (surname != null)
			sb.append(surname);
		if (surname != null && forename != null)
			sb.append(", ");
		if (forename != null)
			sb.append(forename);
		return sb.toString();
	}

	/**
	 * @return the names of the groups the user is a member of
	 */
	public Collection getGroupsForUser(String uid) {
		// Groups list their members by DN, so the user's DN is looked up first. An unknown uid
		// gives an empty set.
		String dn = findDN(property("USER_BASE"), userFilter("USER_ID"), new Object[] { uid });
		if (dn == null)
			return new TreeSet();
		return new TreeSet(searchAll(property("GROUP_BASE"), groupFilter("GROUP_MEMBER"), new Object[] { dn }, property("GROUP_ID")));
	}

	/**
	 * @return the names of all groups
	 */
	public Collection getGroups() {
		return searchGroups("");
	}

	/**
	 * @return the names of the groups whose name contains the pattern
	 */
	public Collection searchGroups(String pattern) {
		TreeSet retval = new TreeSet();
		ArrayList found = search(property("GROUP_BASE"), containsFilter(property("GROUP_OBJECTCLASS"), property("GROUP_ID"), pattern),
			new Object[] { pattern }, new String[] { property("GROUP_ID") });
		for (int i = 0; i < found.size(); i++)
			retval.add(((String[]) found.get(i))[0]);
		return retval;
	}

	public boolean existsGroup(String group) {
		return !searchAll(property("GROUP_BASE"), groupFilter("GROUP_ID"), new Object[] { group }, property("GROUP_ID")).isEmpty();
	}

	public boolean existsUser(String uid) {
		return !searchAll(property("USER_BASE"), userFilter("USER_ID"), new Object[] { uid }, property("USER_ID")).isEmpty();
	}

	/**
	 * @return the uids of the group's members
	 */
	public Set getUsersInGroup(String group) {
		// Member values are DNs. The leftmost RDN value of each is taken as the uid.
		return new TreeSet(rdnValues(searchAll(property("GROUP_BASE"), groupFilter("GROUP_ID"), new Object[] { group }, property("GROUP_MEMBER"))));
	}

	/**
	 * @return uid -> "Surname, Forename" of the group's members
	 */
	public Map getFSUsersInGroup(String group) {
		Object[] uids = getUsersInGroup(group).toArray();
		// This returns early because zero members would leave an empty (|) in the filter.
		if (uids.length == 0)
			return new TreeMap();
		StringBuffer filter = new StringBuffer("(&(objectClass=").append(property("USER_OBJECTCLASS")).append(")(|");
		for (int i = 0; i < uids.length; i++)
			filter.append('(').append(property("USER_ID")).append("={").append(i).append("})");
		filter.append("))");
		return fsNames(search(property("USER_BASE"), filter.toString(), uids, userAttributes()));
	}

	/**
	 * @return uid -> "Surname, Forename" of the users whose uid, forename or surname contains
	 * the pattern
	 */
	public Map searchFSUidUsers(String pattern) {
		String filter = "(&(objectClass=" + property("USER_OBJECTCLASS") + ")";
		// An empty pattern lists all users, up to SIZELIMIT.
		if (pattern == null || pattern.length() == 0)
			filter += "(" + property("USER_ID") + "=*))";
		else
			filter += "(|(" + property("USER_ID") + "=*{0}*)(" + property("USER_FORENAME") + "=*{0}*)(" + property("USER_SURNAME") + "=*{0}*)))";
		return fsNames(search(property("USER_BASE"), filter, new Object[] { pattern }, userAttributes()));
	}

	/**
	 * @return the mail address of the user, or null
	 */
	public String getMail(String uid) {
		ArrayList found = search(property("USER_BASE"), userFilter("USER_ID"), new Object[] { uid }, new String[] { property("USER_MAIL") });
		// This uses the first entry found. The result is null with no entry or no mail value.
		return found.isEmpty() ? null : ((String[]) found.get(0))[0];
	}

	/**
	 * @return { forename, surname } of the user, "" where there is none
	 */
	public String[] getForeSureName(String uid) {
		String[] retval = { "", "" };
		ArrayList found = search(property("USER_BASE"), userFilter("USER_ID"), new Object[] { uid }, userAttributes());
		if (!found.isEmpty()) {
			String[] values = (String[]) found.get(0);
			if (values[1] != null)
				retval[0] = values[1];
			if (values[2] != null)
				retval[1] = values[2];
		}
		return retval;
	}
}
