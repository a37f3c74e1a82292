package com.calralia.api;

/**
 * A search given to an API object's createQuery: values by name (e.g. since, type, folder_id).
 */
public interface OXSearchQuery {

	/**
	 * The names and their meaning are up to the createQuery that reads them.
	 */
	public void set(String name, Object value);

	public Object get(String name);
}
