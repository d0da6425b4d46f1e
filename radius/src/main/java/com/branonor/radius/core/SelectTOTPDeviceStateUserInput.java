/*
 * Handles user input received while a TOTP device is being selected.
 */
package com.branonor.radius.core;

public interface SelectTOTPDeviceStateUserInput {

	public void authenticateOnSelectTOTPDeviceState(RadiusSession radiusSession,UDPRadiusProcessor ctx) throws Exception;
}
