package com.calralia.groupware.ldap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeSet;

/**
 * Resources and resource groups of the directory (names from the LDAP properties file). Get one
 * from Factory.newResourcesHandle and close it after use.
 */
public class ResourcesHandle extends LdapHandle {

	ResourcesHandle() {
		super();
	}

	/**
	 * All four arguments are keys of the LDAP properties file, not values. The TreeSet returns the
	 * names sorted and without duplicates.
	 */
	private TreeSet names(String base, String objectclass, String attribute, String pattern) {
		TreeSet retval = new TreeSet();
		ArrayList found = search(property(base), containsFilter(property(objectclass), property(attribute), pattern),
			new Object[] { pattern }, new String[] { property(attribute) });
		for (int i = 0; i < found.size(); i++)
			retval.add(((String[]) found.get(i))[0]);
		return retval;
	}

	/**
	 * more goes inside the AND, so it must be a whole filter such as "(x=y)", or "".
	 */
	private String groupFilter(String more) {
		return new StringBuffer("(&(objectClass=").append(property("RESOURCEGROUP_OBJECTCLASS")).append(")(")
			.append(property("RESOURCEGROUP_ID")).append("={0})").append(more).append(')').toString();
	}

	/**
	 * @return the names of all resource groups
	 */
	public Collection getGroups() {
		return searchGroups("");
	}

	/**
	 * @return the names of the resource groups whose name contains the pattern
	 */
	public Collection searchGroups(String pattern) {
		return names("RESOURCEGROUP_BASE", "RESOURCEGROUP_OBJECTCLASS", "RESOURCEGROUP_ID", pattern);
	}

	/**
	 * @return the names of the resources whose name contains the pattern
	 */
	public Collection searchResources(String pattern) {
		return names("RESOURCE_BASE", "RESOURCE_OBJECTCLASS", "RESOURCE_ID", pattern);
	}

	/**
	 * @return the names of the resources of the group
	 */
	public Collection getResourcesInGroup(String group) {
		// Member values are DNs. rdnValues reduces each to the value of its leftmost RDN.
		return new TreeSet(rdnValues(searchAll(property("RESOURCEGROUP_BASE"), groupFilter(""), new Object[] { group }, property("RESOURCEGROUP_MEMBER"))));
	}

	/**
	 * @return true if the group is marked not available (filter RESOURCEGROUP_NOTAVAILABLE)
	 */
	public boolean isResGroupNotAvailable(String group) {
		// This is true only if the group matches with the NOTAVAILABLE filter added. A group that
		// does not exist gives false.
		return !searchAll(property("RESOURCEGROUP_BASE"), groupFilter(property("RESOURCEGROUP_NOTAVAILABLE")), new Object[] { group },
			property("RESOURCEGROUP_ID")).isEmpty();
	}
}
