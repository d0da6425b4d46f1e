/*
 * Flow that takes only a username and then goes on to second-factor verification. Its
 * empty-password challenge step does nothing, so no password prompt is sent. At user validation,
 * an adaptive-authentication result can skip the second factor and finish as succeeded. Otherwise
 * a password-state stage is recorded and this flow continues.
 */
package com.branonor.radius.state.flow;

import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.state.AuthFlowBase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UsernameSecondFactorAuthFlow extends AuthFlowBase {
    private static final Logger logger = LoggerFactory.getLogger(UsernameSecondFactorAuthFlow.class);

    public UsernameSecondFactorAuthFlow(String name) {
        super(name);
    }

    @Override
    public AuthenticationFlow onPasswordStateSendChallengeIfPasswordIsEmptyAndIsRequired(
            RadiusSession session,
            Object proc) {
        // Returning this without sending a challenge lets an empty password go on to user
        // validation.
        return this;
    }

    @Override
    public AuthenticationFlow onPasswordStateValidateUserAndPassword(
            RadiusSession session,
            Object proc) throws Exception {
        if (queryAdaptive.isSkipTwoFactorsOrAuthenticated()) {
            logger.info("Adaptive Auth results in skipping second factor for user " + session.getUser());
            // The session is moved to the succeeded step before the finish flow is handed back.
            RadiusSession.AuthStep.SUCCEEDED.toNextState(session, proc);
            return AuthenticationFlowFactory.getInstance().createFinishAuthFlow();
        }

        currentStage = new PasswordStateStage(null, "User/2FA verification");
        return this;
    }
}
