/*
 * Runs a password plus push-to-accept login. The password step checks the password locally unless
 * the server is a proxy, and it may finish early when the adaptive status allows skipping the
 * second factor. The second-factor step reads the "push_accept" factors from the session's
 * challenge. With none the flow fails; with exactly one a push is sent out of band; with several
 * the session moves to SELECT_P2A.
 */
package com.branonor.radius.state.flow;

import com.branonor.radius.api.FactorInfo;
import com.branonor.radius.api.IdPAPIException;
import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.core.RadiusState;
import com.branonor.radius.core.ServerConfig;
import com.branonor.radius.core.UDPRadiusProcessor;
import com.branonor.radius.core.UDPRequestEntry;
import com.branonor.radius.state.AuthFlowBase;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PasswordPushAcceptAuthFlow extends AuthFlowBase{

	private static final Logger LOGGER = LoggerFactory.getLogger(PasswordPushAcceptAuthFlow.class);

	public PasswordPushAcceptAuthFlow(String name) {
		super(name);
	}

	@Override
	public AuthenticationFlow onPasswordStateValidateUserAndPassword(RadiusSession radiusSession, Object radiusProcessorObject) throws Exception {
		
		AuthenticationFlow nextFlow = this;
		if (!ServerConfig.getInstance().isProxy()) {
			nextFlow = super.onPasswordStateValidateUserAndPassword(radiusSession, radiusProcessorObject);
		}
		// The adaptive skip is considered only when currentFlowIsStillValid accepts the flow
		// returned by the password step.
		if (currentFlowIsStillValid(nextFlow) && queryAdaptive.isSkipTwoFactorsOrAuthenticated()) {
				LOGGER.info("Adaptive Auth results in skipping second factor for user " + radiusSession.getUser());
				RadiusSession.AuthStep.SUCCEEDED.toNextState(radiusSession, radiusProcessorObject);
				nextFlow = AuthenticationFlowFactory.getInstance().createFinishAuthFlow();
		}
		return nextFlow;
	}

	@Override
	public AuthenticationFlow onPasswordStateGetAndValidateSecondFactors(RadiusSession radiusSession,
			Object radiusProcessorObject) throws Exception {
		AuthenticationFlow nextFlow = super.onPasswordStateGetAndValidateSecondFactors(radiusSession, radiusProcessorObject);
		if (currentFlowIsStillValid(nextFlow)) {
			List<FactorInfo> p2as = radiusSession.getSecondFactorsChallenge().authTypes().get("push_accept");

			// A null or empty list both mean the user has no push factor, so the flow fails with
			// the push error realm and the current stage name.
			if (p2as == null || p2as.size() == 0) {
				return AuthenticationFlowFactory.getInstance().createFailedAuthFlowWithMessageAndStage(RadiusState.PUSH_ERROR_REALM, currentStage.printStage());
			}

			radiusSession.setSelectedFactorType("push_accept");

			if (p2as.size() == 1) {
				try {
					radiusSession.getApiAccess().performOutOfBandAuth(radiusSession.getUser(), p2as.get(0).getId(), radiusSession.getIp());
					// The push call can leave the step set to SELECT_TYPE. In that case the
					// factor-list challenge is sent again and this flow is kept instead of
					// finishing.
					if (RadiusSession.AuthStep.SELECT_TYPE.equals(radiusSession.getAuthStep())) {
						LOGGER.info("Returning to select factor list as Push-To-Accept request expired.");
						radiusSession.getRadiusResponseHandler().sendChallengeRadiusResponse(radiusSession.getSecondFactorsChallenge().printChallengeMessage(), radiusSession);
						return this;
					}
					radiusSession.setAuthStep(RadiusSession.AuthStep.SUCCEEDED);
				} catch (IdPAPIException exc) {
					// An IdPAPIException marks the session ABORTED rather than propagating, so
					// success and failure both go through the single toNextState call below.
					radiusSession.setAuthStep(RadiusSession.AuthStep.ABORTED);
				}
				radiusSession.getAuthStep().toNextState(radiusSession, radiusProcessorObject);
				return AuthenticationFlowFactory.getInstance().createFinishAuthFlow();
			} else {
				// With two or more push devices, all auth types are stored on the session before
				// it moves to SELECT_P2A.
				radiusSession.setAuthTypes(radiusSession.getSecondFactorsChallenge().authTypes());
				RadiusSession.AuthStep.SELECT_P2A.toNextState(radiusSession, radiusProcessorObject);
				nextFlow = AuthenticationFlowFactory.getInstance().createFinishAuthFlow();
			}
		}
		return nextFlow;
	}
	@Override
	public RadiusSession onWaitingAcceptStateRestartSession(RadiusSession radiusSession, UDPRadiusProcessor udpRadiusProcessor, UDPRequestEntry udpRequestEntry) throws Exception {
		// While waiting for acceptance, the existing session is returned unchanged rather than
		// restarted.
		return radiusSession;
	}
}
