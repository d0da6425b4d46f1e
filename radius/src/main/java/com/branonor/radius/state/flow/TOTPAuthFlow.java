/*
 * Authentication flow limited to OATH factors, because its factor filter keeps only those whose
 * type is "oath". The user/password step either hands off to the swapped workflow or records a
 * password-state stage and carries on. The second-factor step runs the parent logic first. It then
 * applies the server's OATH screen strategy to the session's second-factor challenge and ends with
 * a finish flow.
 */
package com.branonor.radius.state.flow;

import com.branonor.radius.api.FactorInfo;
import com.branonor.radius.core.OATHConfiguration;
import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.state.AuthFlowBase;

import java.util.function.Predicate;

public class TOTPAuthFlow extends AuthFlowBase {

    public TOTPAuthFlow(String name) {
        super(name);
    }

    @Override
    public AuthenticationFlow onPasswordStateValidateUserAndPassword(RadiusSession session, Object proc) throws Exception {
        // A swapped session returns the swapped workflow's result, so the stage below is never
        // set.
        if (authFlowSwapped(session)) {
            return runSwappedWorkflow(session, proc);
        }

        currentStage = new PasswordStateStage(null, "User/2FA verification");
        return this;

    }

    @Override
    public AuthenticationFlow onPasswordStateGetAndValidateSecondFactors(RadiusSession session, Object proc) throws Exception {
        AuthenticationFlow nextAuthFlow = super.onPasswordStateGetAndValidateSecondFactors(session, proc);
        if (currentFlowIsStillValid(nextAuthFlow)) {
            // This runs only while the parent result is still this flow, and a fresh configuration
            // is read from the server settings on each call.
            OATHConfiguration
                    .createFromServerConfig()
                    .getValidationFor2FScreenStrategy()
                    .requireTOTPDeviceIfApply(session, proc, session.getSecondFactorsChallenge());
        }

        // A failed or replacement flow from the parent step is kept, so its finish answers.
        return currentFlowIsStillValid(nextAuthFlow) ? AuthenticationFlowFactory.getInstance().createFinishAuthFlow() : nextAuthFlow;
    }

    @Override
    protected Predicate<? super FactorInfo> addFactorsFilter() {
        // The match is exact and case-sensitive, so a type such as "OATH" is filtered out.
        return factorInfo -> factorInfo.getType().equals("oath");
    }
}
