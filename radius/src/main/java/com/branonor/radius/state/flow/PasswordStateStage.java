/*
 * Holds a stage name with an optional message and token; the shorter constructors leave the
 * message or token null.
 */
package com.branonor.radius.state.flow;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PasswordStateStage {

	private static final Logger LOGGER = LoggerFactory.getLogger(PasswordStateStage.class);
	private String message;
	private String stage;
	private String token;

	public PasswordStateStage(String stage) {
		this(null,stage);
	}

	public PasswordStateStage(String message,String stage) {
		this.message = message;
		this.stage = stage;
	}

	public PasswordStateStage(String message, String stage, String token) {
		this(message,stage);
		this.token = token;
	}

	public String printMessage() {
		return message;
	}

	public String printStage() {
		return stage;
	}

	/**
	 * Traces the token only when it is all digits: "123456" is logged, while "12a4", an empty
	 * string and null are not.
	 */
	public void logOTPToken() {
		if (token != null && token.matches("\\d+")) {
			LOGGER.trace("Otp entered:-" + token + "-");
		}
	}

}
