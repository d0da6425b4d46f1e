package com.branonor.radius.core.validation;

/**
 * Accepts a user name only when it can be sent as a URL path segment to the IdP as it is: no
 * whitespace or control characters and none of the characters that URLs reserve or that web
 * servers refuse in a path. "@", "." and non-ASCII letters are accepted.
 */
public class UsernameValidation {

	private static final String FORBIDDEN_CHARACTERS = "/\\?#%&+:*<>\"[]{}|^`;";

	public void validate(String userName) throws IllegalArgumentException {
		if (userName == null || userName.isEmpty()) {
			throw new IllegalArgumentException("User name can't be empty.");
		}
		for (int i = 0; i < userName.length(); i++) {
			char c = userName.charAt(i);
			if (Character.isWhitespace(c) || Character.isISOControl(c) || FORBIDDEN_CHARACTERS.indexOf(c) >= 0) {
				throw new IllegalArgumentException("User name contains characters that are not allowed.");
			}
		}
	}
}
