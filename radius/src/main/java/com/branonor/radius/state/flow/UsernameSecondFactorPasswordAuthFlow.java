/*
 * Flow in which no password is asked at first and the password challenge comes last, after
 * adaptive auth skips the second factor or after a biometric succeeds. Both routes switch the
 * session's auth flow and step to PASSWORD and then send the password challenge.
 */
package com.branonor.radius.state.flow;

import com.branonor.radius.core.AuthFlow;
import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.core.RadiusState;
import com.branonor.radius.state.AuthFlowBase;

/**
 * Username, then second factor, then password; the password is asked for last.
 */
public class UsernameSecondFactorPasswordAuthFlow extends AuthFlowBase {

    public UsernameSecondFactorPasswordAuthFlow(String name) {
        super(name);
    }

    @Override
    public AuthenticationFlow onPasswordStateSendChallengeIfPasswordIsEmptyAndIsRequired(
            RadiusSession session,
            Object proc) {
        // Returning this without a challenge keeps an empty password from triggering a password
        // prompt at the start.
        return this;
    }

    @Override
    public AuthenticationFlow onPasswordStateValidateUserAndPassword(
            RadiusSession session,
            Object proc) throws Exception {
        // If adaptive auth skips 2FA, only the password challenge remains.
        if (queryAdaptive.isSkipTwoFactorsOrAuthenticated()) {
            // The flow and step are switched before the challenge is sent, so the session is
            // already in the password step when the reply arrives.
            session.setAuthFlow(AuthFlow.PASSWORD);
            session.setAuthStep(RadiusSession.AuthStep.PASSWORD);
            session.getRadiusResponseHandler().sendChallengeRadiusResponse(RadiusState.PASSWORD_CHALLENGE, session);
            // The challenge is already out, so a finish flow stops further processing in this
            // round.
            return AuthenticationFlowFactory.getInstance().createFinishAuthFlow();
        }

        // The stage label is what failure messages print, as the biometrics flow does with
        // printStage.
        currentStage = new PasswordStateStage(null, "User/2FA verification");
        return this;
    }

    /**
     * After a biometric succeeds, the password challenge is still sent.
     */
    @Override
    public void onSelectBiometricStateSuccess(RadiusSession session, Object ctx) throws Exception {
        // This uses the same three steps as the adaptive-skip branch.
        session.setAuthFlow(AuthFlow.PASSWORD);
        session.setAuthStep(RadiusSession.AuthStep.PASSWORD);
        session.getRadiusResponseHandler().sendChallengeRadiusResponse(RadiusState.PASSWORD_CHALLENGE, session);
    }
}
