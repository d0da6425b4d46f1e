/*
 * Base for password-plus-second-factor flows. It always runs the inherited password check. It
 * finishes early with SUCCEEDED when the result passes currentFlowIsStillValid and the adaptive
 * status is "SkipTwoFactor" or "Authenticated"; otherwise the returned flow carries on.
 */
package com.branonor.radius.state.flow;

import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.state.AuthFlowBase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PasswordSecondFactorAuthFlow extends AuthFlowBase {

	private static final Logger logger = LoggerFactory.getLogger(PasswordSecondFactorAuthFlow.class);

	public PasswordSecondFactorAuthFlow(String name) {
		super(name);
	}

	@Override
	public AuthenticationFlow onPasswordStateValidateUserAndPassword(RadiusSession radiusSession, Object radiusProcessorObject) throws Exception {
		// Unlike the push-accept flow, there is no proxy check here, so the base password check
		// runs in every mode.
		AuthenticationFlow nextFlow = super.onPasswordStateValidateUserAndPassword(radiusSession, radiusProcessorObject);
		if(currentFlowIsStillValid(nextFlow)  && queryAdaptive.isSkipTwoFactorsOrAuthenticated()){
			logger.info("Adaptive Auth results in skipping second factor for user "+radiusSession.getUser());
			RadiusSession.AuthStep.SUCCEEDED.toNextState(radiusSession, radiusProcessorObject);
			nextFlow = AuthenticationFlowFactory.getInstance().createFinishAuthFlow();
		}
		return nextFlow;
	}
}
