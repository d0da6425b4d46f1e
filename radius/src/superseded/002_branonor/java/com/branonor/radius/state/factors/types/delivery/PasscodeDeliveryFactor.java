package com.branonor.radius.state.factors.types.delivery;

import com.branonor.radius.api.PasscodeDelivery;
import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.core.RadiusState;
import com.branonor.radius.state.factors.types.FactorSelectionContext;
import com.branonor.radius.state.factors.types.FactorTypeBase;
import com.branonor.radius.state.factors.types.MaskedFactorValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parent class for factors that require the server to deliver the user a one-time password.
 */
public abstract class PasscodeDeliveryFactor extends FactorTypeBase {

    private static final Logger logger = LoggerFactory.getLogger(PasscodeDeliveryFactor.class);

    /**
     * Creates the factor for the given selection context.
     *
     * @param context the 2FA factor selection context
     */
    protected PasscodeDeliveryFactor(FactorSelectionContext context) {
        super(context);
    }

    /**
     * Asks the upstream service to deliver a passcode for the selected device.
     *
     * @return the delivery outcome reported by the service
     * @throws Exception if an error occurs while delivering the passcode
     */
    protected abstract PasscodeDelivery deliverPasscode() throws Exception;

    /**
     * Sends the user to whatever screen offers the correct delivery device.
     *
     * @throws Exception if the user cannot be sent to the right place to select the delivery device
     */
    protected abstract void requireDeviceSelection() throws Exception;

    /**
     * Completes the delivery once a device is selected and otherwise asks for the device first.
     */
    @Override
    public final void select() throws Exception {
        // Without a selected factor there is no target to deliver to, so the user is sent to
        // choose a device first.
        if (!context.hasSelectedFactor()) {
            requireDeviceSelection();
        } else {
            completeDelivery(deliverPasscode());
        }
    }

    /**
     * Describes where a passcode was delivered for the active factor.
     *
     * @param factorValue the upstream factor value
     * @return a masked description suitable for the Access-Challenge message
     */
    protected String describeDelivery(String factorValue) {
        return MaskedFactorValue.of(factorValue).asDeliveryTarget();
    }

    /**
     * A null or failed delivery rejects the request and counts as a wrong authentication; the
     * session never reaches the OTP step.
     */
    private void completeDelivery(PasscodeDelivery delivery) throws Exception {
        if (delivery == null) {
            rejectFailedDelivery("The passcode delivery returned no result.");
            return;
        }
        if (!delivery.succeeded()) {
            rejectFailedDelivery(delivery.failureMessage());
            return;
        }

        // The challenge text contains a "?" placeholder that is replaced with the delivery
        // description.
        String challenge = context.isTheOnlyFactorAvailable() ?
                RadiusState.OTP_CHALLENGE_ONLY : RadiusState.OTP_CHALLENGE;
        // The challenge is sent before the session moves to the OTP step, and the delivered
        // passcode is stored so the user's next answer can be checked against it.
        context.sendChallenge(challenge.replace("?", deliveryDescription()));
        context.session().setAuthStep(RadiusSession.AuthStep.OTP);
        context.session().setOtp(delivery.passcode());
    }

    /**
     * A factor with a null value fills the placeholder with an empty string rather than failing.
     */
    private String deliveryDescription() {
        String factorValue = context.selectedFactor().getValue();
        return factorValue == null ? "" : describeDelivery(factorValue);
    }

    /**
     * The failure reason goes both into the Access-Reject message and into the log.
     */
    private void rejectFailedDelivery(String failureMessage) throws Exception {
        String message = RadiusState.OTP_FAILED + " for user: " + context.user() +
                ". " + failureMessage;
        context.processor().sendAccessReject(message, context.session());
        logger.info("OTP delivery failed for user: " + context.user() + ". " + failureMessage);
        context.session().notifyAuthenticationWrong();
    }
}
