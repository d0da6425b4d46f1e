/*
 * Adds a TOTP finish step on top of the password-plus-second-factor flow. It marks the selected
 * factor as "oath" and lets the configured TOTP step strategy decide whether a TOTP device is
 * required.
 */
package com.branonor.radius.state.flow;

import com.branonor.radius.core.OATHConfiguration;
import com.branonor.radius.core.RadiusSession;

public class PasswordTotpAuthFlow extends PasswordSecondFactorAuthFlow {

	public PasswordTotpAuthFlow(String name) {
		super(name);
	}

	@Override
	public void onPasswordStateFinish(RadiusSession radiusSession, Object radiusProcessorObject) throws Exception {
		radiusSession.setSelectedFactorType("oath");
		OATHConfiguration
				.createFromServerConfig()
				.getValidationForTOTPStepStrategy()
				.onTOTPStepRequireTOTPDeviceIfApply(radiusSession, radiusProcessorObject);
	}
}
