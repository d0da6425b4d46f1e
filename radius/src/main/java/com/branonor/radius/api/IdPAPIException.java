/*
 * Checked exception for the out-of-band, push and user-property calls, built from a message, a
 * cause, or both.
 */
package com.branonor.radius.api;

public class IdPAPIException extends Exception {
	private static final long serialVersionUID = 2201204523946051388L;

	public IdPAPIException(String message) {
		super(message);
	}

	public IdPAPIException(Exception e) {
		super(e);
	}
	
	public IdPAPIException(Exception e, String message) {
		super(message, e);
	}
}
