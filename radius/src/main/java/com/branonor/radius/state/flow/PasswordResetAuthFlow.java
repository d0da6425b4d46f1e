/*
 * Flow named "Password Reset". Its second-factor step does nothing but return this flow, and its
 * finish step sends the session's password-reset challenge.
 */
package com.branonor.radius.state.flow;

import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.state.AuthFlowBase;

public class PasswordResetAuthFlow extends AuthFlowBase{

	public PasswordResetAuthFlow() {
		super("Password Reset");
	}
	
	@Override
	public AuthenticationFlow onPasswordStateGetAndValidateSecondFactors(RadiusSession radiusSession, Object radiusProcessorObject) throws Exception {
		return this;
	}
	
	@Override
	public void onPasswordStateFinish(RadiusSession radiusSession, Object radiusProcessorObject) throws Exception {
		radiusSession.sendChallengeForPasswordReset();
	}
}
