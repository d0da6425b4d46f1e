/*
 * Validates the YubicoOTP token sent as the RADIUS password. In the SECFA_PASSWORD flow, a valid
 * token switches the session to the password step and flow and asks for the password. In other
 * flows, it succeeds at once.
 */
package com.branonor.radius.state;

import com.branonor.radius.core.AuthFlow;
import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.core.RadiusState;
import com.branonor.radius.core.UDPRadiusProcessor;

public class YubicoOTPState extends RadiusState {
    @Override
    public void toNextState(RadiusSession session, Object ctx) throws Exception {
        // Any exception, including one from the success or password-challenge path, leads to the
        // failed step.
        try {
            // Set before validation, so it is recorded even when the token is rejected.
            session.setSelectedFactorType("yubikey");
            session.getApiAccess().validateUserYubicoOTPToken(session.getUser(), ((UDPRadiusProcessor) ctx).getRadiusPassword());
            if (AuthFlow.SECFA_PASSWORD.equals(session.getAuthFlow())) {
                session.setAuthStep(RadiusSession.AuthStep.PASSWORD);
                session.setAuthFlow(AuthFlow.PASSWORD);
                session.getRadiusResponseHandler().sendChallengeRadiusResponse(PASSWORD_CHALLENGE, session);
            } else {
                RadiusSession.AuthStep.SUCCEEDED.toNextState(session, ctx);
            }
        } catch (Exception exc) {
            RadiusSession.AuthStep.FAILED.toNextState(session, ctx);
        }
    }
}
