/*
 * Moves the session to the YUBICOOTP step and sends the YubicoOTP challenge, so the user's next
 * reply is handled at that step.
 */
package com.branonor.radius.state;

import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.core.RadiusState;

public class SelectYubicoOTP extends RadiusState {
    @Override
    public void toNextState(RadiusSession session, Object ctx) throws Exception {
        session.setAuthStep(RadiusSession.AuthStep.YUBICOOTP);
        session.getRadiusResponseHandler().sendChallengeRadiusResponse(YUBICOOTP_CHALLENGE, session);
    }
}
