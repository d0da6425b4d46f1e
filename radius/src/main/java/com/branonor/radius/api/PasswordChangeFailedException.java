/*
 * Checked exception carrying only a message, thrown by both shown changePassword implementations.
 */
package com.branonor.radius.api;

public class PasswordChangeFailedException extends Exception {

	public PasswordChangeFailedException(String message) {
		super(message);
	}
}
