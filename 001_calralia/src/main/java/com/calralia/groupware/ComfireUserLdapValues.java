package com.calralia.groupware;

import java.util.Map;

/**
 * The directory values of a logged-in user, which the directory handles are made for. The
 * handles read the directory through the program's pool, so they need nothing of the user yet.
 */
public class ComfireUserLdapValues {

	/**
	 * @param global the session store of the user
	 */
	public ComfireUserLdapValues(Map global) {
	}
}
