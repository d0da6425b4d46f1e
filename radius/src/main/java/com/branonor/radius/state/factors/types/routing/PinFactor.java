/*
 * PIN factor: selecting it sends the PIN prompt at once and needs no device choice.
 */
package com.branonor.radius.state.factors.types.routing;

import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.core.RadiusState;
import com.branonor.radius.state.factors.types.FactorSelectionContext;
import com.branonor.radius.state.factors.types.FactorTypeBase;

public class PinFactor extends FactorTypeBase {

    public PinFactor(final FactorSelectionContext context) {
        super(context);
    }

    @Override
    public void select() throws Exception {
        // The _ONLY prompt applies when this is the sole factor; the session then waits in the OTP
        // step like passcode factors.
        context.sendChallenge(context.isTheOnlyFactorAvailable() ? RadiusState.PIN_CHALLENGE_ONLY : RadiusState.PIN_CHALLENGE);
        context.session().setAuthStep(RadiusSession.AuthStep.OTP);
    }
}
