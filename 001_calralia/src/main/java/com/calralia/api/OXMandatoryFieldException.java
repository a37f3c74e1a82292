package com.calralia.api;

/**
 * A value the request needs is missing.
 */
public class OXMandatoryFieldException extends Exception {

	public OXMandatoryFieldException(String message) {
		// Holds only the message; no cause is kept.
		super(message);
	}
}
