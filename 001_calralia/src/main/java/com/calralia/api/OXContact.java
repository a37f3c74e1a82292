package com.calralia.api;

import java.util.Date;

/**
 * A contact of the session's user: its values by API name (last_name, first_name, company,
 * phone_business, email1, birthday as a Date, ...), as VCard2OXObject reads and writes them.
 * Contacts are not kept in the database.
 */
public class OXContact extends OXCommon {

	public static OXContact createOXContact(Object internalobject) {
		return new OXContact(internalobject);
	}

	/**
	 * True also for a name set to null, which isNull reports as null.
	 */
	public boolean contains(String name) {
		return data.containsKey(name);
	}

	/**
	 * Sets a value without recording the name as modified.
	 */
	public void put(String name, Object value) {
		// put skips modifiedfields, so values put this way are not counted among the set names.
		data.put(name, value);
	}

	public void setLastname(String lastname) {
		set("last_name", lastname);
	}

	public void setFirstname(String firstname) {
		set("first_name", firstname);
	}

	public void setBirthday(Date birthday) {
		set("birthday", birthday);
	}

	protected OXContact(Object internalobject) {
		// Sets the session, and runs init, before any value is set.
		setInternalObject(internalobject);
	}
}
