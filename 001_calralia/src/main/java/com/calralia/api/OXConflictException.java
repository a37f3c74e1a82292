package com.calralia.api;

/**
 * The object or the request conflicts with the stored data (wrong value, unknown object or folder).
 */
public class OXConflictException extends Exception {

	public OXConflictException(String message) {
		// Holds only the message; no cause is kept.
		super(message);
	}
}
