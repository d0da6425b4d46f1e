package com.branonor.radius.state.factors.types.delivery;

import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.core.RadiusState;
import com.branonor.radius.state.factors.types.FactorSelectionContext;
import com.branonor.radius.state.factors.types.FactorTypeBase;
import com.branonor.radius.state.factors.types.MaskedFactorValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Base for every factor whose selection leads to an OTP challenge for a
 * passcode delivered to a device (SMS, Push OTP, phone call, email, help
 * desk, OATH).
 *
 * If the user has not picked a specific device yet, that selection is
 * required; once a device is selected, the passcode is delivered and the
 * OTP challenge naming the delivery target is sent. Subclasses supply how
 * the device is selected and how the passcode is delivered.
 */
public abstract class PasscodeDeliveryFactor extends FactorTypeBase {

    /**
     * A delivery result starting with this text is treated as a failure, not a passcode.
     */
    private static final String DELIVERY_ERROR_PREFIX = "ERROR:";

    private static final Logger logger = LoggerFactory.getLogger(PasscodeDeliveryFactor.class);

    protected PasscodeDeliveryFactor(final FactorSelectionContext context) {
        super(context);
    }

    /**
     * Returns the passcode to expect, or a message starting with the error prefix.
     */
    protected abstract String deliverPasscode() throws Exception;

    protected abstract void requireDeviceSelection() throws Exception;

    @Override
    public final void select() throws Exception {
        // Delivery never happens before a device is chosen; selection comes first and ends this
        // call.
        if (!context.hasSelectedFactor()) {
            requireDeviceSelection();
            return;
        }
        completeDelivery(deliverPasscode());
    }

    /**
     * Default masks the factor value before it is inserted into the challenge.
     */
    protected String describeDelivery(final String factorValue) {
        return MaskedFactorValue.of(factorValue).asDeliveryTarget();
    }

    private void completeDelivery(final String result) throws Exception {
        // A null result is not an error: it is stored as the expected OTP.
        if (result != null && result.startsWith(DELIVERY_ERROR_PREFIX)) {
            rejectFailedDelivery(result);
            return;
        }

        // The challenge wording differs when this is the user's only factor.
        final String challenge = context.isTheOnlyFactorAvailable() ? RadiusState.OTP_CHALLENGE_ONLY : RadiusState.OTP_CHALLENGE;
        // The "?" placeholder is replaced by the delivery target; an empty description when the
        // factor value is null.
        context.sendChallenge(challenge.replace("?", deliveryDescription()));
        // The step is set after the challenge is sent, and the OTP after the step, so the next
        // reply is checked against this result.
        context.session().setAuthStep(RadiusSession.AuthStep.OTP);
        context.session().setOtp(result);
    }

    private String deliveryDescription() {
        final String factorValue = context.selectedFactor().getValue();

        return factorValue == null ? "" : describeDelivery(factorValue);
    }

    /**
     * Rejects the request, logs the reason and counts a wrong authentication for the session.
     */
    private void rejectFailedDelivery(final String result) throws Exception {
        final String message = RadiusState.OTP_FAILED + " for user: " + context.user() + ". " + result;

        context.processor().sendAccessReject(message, context.session());

        logger.info("OTP delivery failed for user: " + context.user() + ". " + result);

        context.session().notifyAuthenticationWrong();
    }
}
