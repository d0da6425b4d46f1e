package com.branonor.radius.core.session;

import com.branonor.radius.core.constants.ErrorMessageDescriptionFactory;

public enum SessionStatus {
	VALID(null),
	INVALID("RADIUS session is not valid."),
	INVALID_DUPLICATED(ErrorMessageDescriptionFactory.createMoreThanOneRequestDetectedForTheSameUser());

	private final String invalidMessage;

	SessionStatus(String invalidMessage) {
		this.invalidMessage = invalidMessage;
	}

	/**
	 * Does nothing for VALID; any other status throws with its own message.
	 */
	public void validate() throws IllegalArgumentException {
		if (this != VALID) {
			throw new IllegalArgumentException(invalidMessage);
		}
	}
}
