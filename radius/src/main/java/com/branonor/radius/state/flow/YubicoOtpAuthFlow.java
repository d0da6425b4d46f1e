/*
 * After the user/password step, this flow selects the "yubikey" factor, moves the session to the
 * Yubico OTP step and finishes. A swapped session hands off to the swapped workflow instead.
 */
package com.branonor.radius.state.flow;

import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.state.AuthFlowBase;

public class YubicoOtpAuthFlow extends AuthFlowBase {

    public YubicoOtpAuthFlow(String name) {
        super(name);
    }

    @Override
    public AuthenticationFlow onPasswordStateValidateUserAndPassword(RadiusSession session, Object proc) throws Exception {

        if (authFlowSwapped(session)) {
            return runSwappedWorkflow(session, proc);
        }

        session.setSelectedFactorType("yubikey");
        RadiusSession.AuthStep.YUBICOOTP.toNextState(session, proc);

        return AuthenticationFlowFactory.getInstance().createFinishAuthFlow();
    }
}
