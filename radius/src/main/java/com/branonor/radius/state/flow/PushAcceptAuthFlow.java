/*
 * Redirects to the password-plus-push flow. It switches the session's flow to PASSWORD_PUSHACCEPT
 * and builds that flow from the factory. It gives the new flow the stage "Push accept" and this
 * flow's adaptive result, then lets it run the password step.
 */
package com.branonor.radius.state.flow;

import com.branonor.radius.core.AuthFlow;
import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.state.AuthFlowBase;

public class PushAcceptAuthFlow extends AuthFlowBase{

	public PushAcceptAuthFlow(String name) {
		super(name);
	}

	@Override
	public AuthenticationFlow onPasswordStateValidateUserAndPassword(RadiusSession radiusSession, Object radiusProcessorObject) throws Exception {
		radiusSession.setAuthFlow(AuthFlow.PASSWORD_PUSHACCEPT);
		// The cast requires the factory to return a PasswordPushAcceptAuthFlow for
		// PASSWORD_PUSHACCEPT.
		PasswordPushAcceptAuthFlow newFlow = (PasswordPushAcceptAuthFlow) AuthenticationFlowFactory.getInstance().create(radiusSession.getAuthFlow());
		newFlow.currentStage = new PasswordStateStage(null,"Push accept");
		newFlow.queryAdaptive = queryAdaptive;
		return newFlow.onPasswordStateValidateUserAndPassword(radiusSession, radiusProcessorObject);
	}

}
