package com.branonor.radius.core;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelectTOTPDeviceStateUserInputFactory {

	private static final Logger LOGGER = LoggerFactory.getLogger(SelectTOTPDeviceStateUserInputFactory.class);

	/**
	 * Creates a instance of
	 * {@link com.branonor.radius.core.SelectTOTPDeviceStateUserInput} from a
	 * String based on the information as follow: <br>
	 * - If it's blank, it returns a
	 * {@link com.branonor.radius.core.SelectedTOTPDeviceStateEmptyUserInput}. <br>
	 * - If can be an OTP, it returns a
	 * {@link com.branonor.radius.core.SelectTOTPDeviceStateOTPUserInput}. <br>
	 * - Otherwise, a
	 * {@link com.branonor.radius.core.TOTPDeviceSelectedOptionUserInput} is
	 * returned.
	 * 
	 * @param input
	 * @return a SelectTOTPDeviceStateUserInput instance
	 */
	public SelectTOTPDeviceStateUserInput createFromString(String input) {
		// Blank covers null, empty and whitespace-only input, so canBeAnOTP is never reached with
		// null.
		if (StringUtils.isBlank(input)) {
			LOGGER.trace("Empty password was sent.");
			return new SelectedTOTPDeviceStateEmptyUserInput();
		} else if (canBeAnOTP(input)) {
			LOGGER.trace("Possible OTP was sent.");
			return new SelectTOTPDeviceStateOTPUserInput();
		} else {
			LOGGER.trace("Text password option was sent.");
			return new TOTPDeviceSelectedOptionUserInput(input);
		}
	}

	/**
	 * Check if the user input <tt>input</tt> can be an OTP.
	 * 
	 * @param input
	 * @return true if input can be an OTP
	 */
	private boolean canBeAnOTP(String input) {
		// Length is the only test; "abc" counts as a possible OTP. Example: "12" is an option,
		// "123" an OTP.
		return input.length() > 2;
	}

}
