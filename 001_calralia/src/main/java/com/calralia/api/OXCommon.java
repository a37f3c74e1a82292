package com.calralia.api;

import com.calralia.thread.nasObject;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Base of the API's objects: the session they work in and their values by API name.
 *
 * A subclass constructor calls setInternalObject(session) first; that sets no, con and user and
 * then calls the subclass's init().
 */
public abstract class OXCommon {

	/** the session object of the logged-in user */
	protected nasObject no = null;

	/** the session's database connection (no.con) */
	protected Connection con = null;

	/** the uid of the logged-in user (no.getUser()) */
	protected String user = null;

	/** the object's values by API name */
	protected HashMap data = new HashMap();

	/** the names given to set(), each once, in the order they were first set */
	protected ArrayList modifiedfields = new ArrayList();

	/** true once the object is loaded or saved */
	protected boolean isload = false;

	/**
	 * @param o the session: a nasObject (or nasObjectWrapper)
	 */
	protected void setInternalObject(Object o) {
		// The session must be a nasObject or a subclass of it, or the cast throws.
		no = (nasObject) o;
		con = no.con;
		user = no.getUser();
		// init runs last, so a subclass can already use no, con and user inside it.
		init();
	}

	/**
	 * Called by setInternalObject once no, con and user are set.
	 */
	protected void init() {
	}

	/**
	 * Forgets the values, the set names and the loaded state.
	 */
	public void reset() {
		data.clear();
		modifiedfields.clear();
		isload = false;
	}

	/**
	 * @return the value of that API name, or null
	 */
	public Object get(String name) {
		return data.get(name);
	}

	/**
	 * Sets a value and records the name as modified; a null value is kept as a value.
	 */
	public void set(String name, Object value) {
		// A name set again is not added a second time, so modifiedfields keeps the order in which
		// names were first set.
		data.put(name, value);
		if (!modifiedfields.contains(name))
			modifiedfields.add(name);
	}

	public boolean isNull(String name) {
		// True both for a name never set and for a name set to null.
		return get(name) == null;
	}

	public Date getCreationTime() {
		return (Date) get("creation_time");
	}

	public Date getLastModified() {
		return (Date) get("last_modified");
	}
}
