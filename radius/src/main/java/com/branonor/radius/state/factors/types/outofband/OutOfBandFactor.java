package com.branonor.radius.state.factors.types.outofband;

import com.branonor.radius.api.IdPAPIException;
import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.state.OtpState;
import com.branonor.radius.state.factors.types.FactorSelectionContext;
import com.branonor.radius.state.factors.types.FactorTypeBase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
* Base for every out-of-band factor (Push-To-Accept and Link-To-Accept over
* SMS/Email): the authentication completes in another channel.
*
* Subclasses supply how the device is selected, how the out-of-band
* authentication is run and how an expired request is described. If the
* request expired, the factor list is presented again; if it was rejected,
* the authentication is aborted; otherwise it succeeds.
*/
public abstract class OutOfBandFactor extends FactorTypeBase {

    private static final Logger logger = LoggerFactory.getLogger(OutOfBandFactor.class);

    protected OutOfBandFactor(final FactorSelectionContext context) {
        super(context);
    }

    /**
     * Throws IdPAPIException when the request expired or was rejected by the user.
     */
    protected abstract void performOutOfBandAuth() throws IdPAPIException;

    protected abstract void requireDeviceSelection() throws Exception;

    protected abstract String expiredRequestDescription();

    @Override
    public final void select() throws Exception {
        // Out-of-band authentication only starts after a device is chosen.
        if (!context.hasSelectedFactor()) {
            requireDeviceSelection();
            return;
        }

        try {
            performOutOfBandAuth();

            // Authentication may have moved the session back to factor selection on expiry; it
            // must not be treated as success.
            if (returnedToFactorSelection()) {
                logger.info("Returning to select factor list as " + expiredRequestDescription() + " expired.");
                context.sendChallenge(context.session().getSecondFactorsChallenge().printChallengeMessage());
                return;
            }

            // Step is set to OTP before success is reported so the success path sees a completed
            // OTP step.
            context.session().setAuthStep(RadiusSession.AuthStep.OTP);
            OtpState.otpSuccess(context.session(), context.processor());
        } catch (IdPAPIException expiredOrRejectedByUser) {
            // Any IdPAPIException ends the authentication, whether the request expired or was
            // rejected.
            abort();
        }
    }

    /**
     * True when the session step was reset to SELECT_TYPE.
     */
    private boolean returnedToFactorSelection() {
        return RadiusSession.AuthStep.SELECT_TYPE.equals(context.session().getAuthStep());
    }
}
