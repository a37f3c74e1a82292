package com.calralia.groupware.ldap;

import com.calralia.groupware.ComfireUserLdapValues;

/**
 * Makes the directory handles for a logged-in user.
 */
public class Factory {

	// don't instantiate
	private Factory() {
	}

	/**
	 * Every handle takes an anonymous pooled context from GlobalLdapPool, whatever values are
	 * given.
	 */
	public static UserGroupHandle newUserGroupHandle(ComfireUserLdapValues values) {
		return new UserGroupHandle();
	}

	public static ResourcesHandle newResourcesHandle(ComfireUserLdapValues values) {
		return new ResourcesHandle();
	}
}
