/*
 * Handles a password-only login. If the session was swapped to another flow, it hands off to that
 * flow. Otherwise it checks the password through the base class unless the server runs as a proxy.
 * When the resulting flow passes currentFlowIsStillValid, it advances the session to SUCCEEDED,
 * switches the session's flow marker to TOTP, clears the IP attribute and finishes. Replies for
 * unknown vendors go through a synchronous forwarding handler.
 */
package com.branonor.radius.state.flow;

import com.branonor.radius.core.AuthFlow;
import com.branonor.radius.core.RadiusResponseHandler;
import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.core.ServerConfig;
import com.branonor.radius.core.SyncProxyForwardResponseHandler;
import com.branonor.radius.state.AuthFlowBase;

public class PasswordAuthFlow extends AuthFlowBase {

	public PasswordAuthFlow(String name) {
		super(name);
	}

	@Override
	public AuthenticationFlow onPasswordStateValidateUserAndPassword(RadiusSession radiusSession,
			Object radiusProcessorObject) throws Exception {

		// A swapped session is handed off as a whole, so none of the password steps below run for
		// it.
		if(authFlowSwapped(radiusSession)) {
			return runSwappedWorkflow(radiusSession, radiusProcessorObject);
		}

		AuthenticationFlow nextFlow = this;
		if (passwordValidatedLocally()) {
			nextFlow = super.onPasswordStateValidateUserAndPassword(radiusSession, radiusProcessorObject);
		}
		if(currentFlowIsStillValid(nextFlow)) {
			RadiusSession.AuthStep.SUCCEEDED.toNextState(radiusSession, radiusProcessorObject);
			radiusSession.setAuthFlow(AuthFlow.TOTP);
			radiusSession.setIpRadiusAttribute(null);
			nextFlow = AuthenticationFlowFactory.getInstance().createFinishAuthFlow();
		}
		return nextFlow;
	}

	@Override
	public RadiusResponseHandler obtainProxyResponseHandlerForUnknownVendor() {
		return new SyncProxyForwardResponseHandler();
	}

	private boolean passwordValidatedLocally() {
		return !ServerConfig.getInstance().isProxy();
	}

}
