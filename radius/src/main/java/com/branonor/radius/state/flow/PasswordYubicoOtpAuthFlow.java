/*
 * Runs the inherited password check; if currentFlowIsStillValid accepts the result, the session
 * moves to SELECT_YUBICOOTP and the flow finishes. Any other returned flow is passed through.
 */
package com.branonor.radius.state.flow;

import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.state.AuthFlowBase;

public class PasswordYubicoOtpAuthFlow extends AuthFlowBase {


    public PasswordYubicoOtpAuthFlow(String name) {
        super(name);
    }

    @Override
    public AuthenticationFlow onPasswordStateValidateUserAndPassword(RadiusSession radiusSession, Object radiusProcessorObject) throws Exception {
        // There is no proxy check, so this base password check runs in every mode.
        AuthenticationFlow nextFlow = super.onPasswordStateValidateUserAndPassword(radiusSession, radiusProcessorObject);
        if(currentFlowIsStillValid(nextFlow)){
            RadiusSession.AuthStep.SELECT_YUBICOOTP.toNextState(radiusSession, radiusProcessorObject);
            nextFlow = AuthenticationFlowFactory.getInstance().createFinishAuthFlow();
        }
        return nextFlow;
    }
}
