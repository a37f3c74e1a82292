package com.calralia.groupware;

/**
 * A value the back end needs is missing.
 */
public class ComfireMandatoryException extends Exception {

	/**
	 * TasksNewEdit throws this when a task has no title.
	 */
	public ComfireMandatoryException(String message) {
		super(message);
	}
}
