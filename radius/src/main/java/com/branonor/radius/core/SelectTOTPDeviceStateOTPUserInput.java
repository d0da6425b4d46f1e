package com.branonor.radius.core;

/**
 * Input long enough to be a one-time code is handed straight to TOTP validation.
 */
public class SelectTOTPDeviceStateOTPUserInput implements SelectTOTPDeviceStateUserInput
{

	/**
	 * Executes the validate OTP
	 */
	@Override
	public void authenticateOnSelectTOTPDeviceState(RadiusSession radiusSession, UDPRadiusProcessor ctx)
			throws Exception
	{
		// Passes the processor as the context argument of toNextState.
		RadiusSession.AuthStep.TOTP.toNextState(radiusSession, ctx);
	}

}
