package com.calralia.api;

/**
 * The user lacks the right for the request.
 */
public class OXPermissionException extends Exception {

	public OXPermissionException(String message) {
		// Holds only the message; no cause is kept.
		super(message);
	}
}
