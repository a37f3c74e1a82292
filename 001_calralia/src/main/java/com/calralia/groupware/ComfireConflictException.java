package com.calralia.groupware;

/**
 * The data is not as the action expects it, e.g. a link that exists already or no longer exists.
 */
public class ComfireConflictException extends Exception {

	/**
	 * updateTask throws this when no task row has the id.
	 */
	public ComfireConflictException(String message) {
		super(message);
	}
}
