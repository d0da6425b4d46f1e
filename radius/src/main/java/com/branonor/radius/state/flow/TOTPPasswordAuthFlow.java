/*
 * Runs the parent passcode validation and, if the flow is still valid, moves the session to the
 * password step and sends a password challenge. The passcode is therefore checked first and the
 * password is asked for in a later round. A failed or replacement flow from the parent is returned
 * unchanged.
 */
package com.branonor.radius.state.flow;

import com.branonor.radius.core.AuthFlow;
import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.core.RadiusState;

public class TOTPPasswordAuthFlow extends TOTPAuthFlow {

    public TOTPPasswordAuthFlow(String name) {
        super(name);
    }

    @Override
    public AuthenticationFlow onTOTPStateValidate(RadiusSession session, Object ctx) throws Exception {
        session.setSelectedFactorType("oath");

        AuthenticationFlow nextAuthFlow = super.onTOTPStateValidate(session, ctx);

        // This is set again after the parent call, so the session reports "oath" whatever the
        // parent step left there.
        session.setSelectedFactorType("oath");
        if (currentFlowIsStillValid(nextAuthFlow)) {
            session.setAuthFlow(AuthFlow.PASSWORD);
            session.setAuthStep(RadiusSession.AuthStep.PASSWORD);
            session.getRadiusResponseHandler().sendChallengeRadiusResponse(RadiusState.PASSWORD_CHALLENGE, session);
            nextAuthFlow = AuthenticationFlowFactory.getInstance().createFinishAuthFlow();
        }

        return nextAuthFlow;
    }
}
