package com.branonor.radius.state.factors.types.delivery;

import com.branonor.radius.api.PasscodeDelivery;
import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.state.factors.types.FactorSelectionContext;

/**
 * Delivers a one-time password to a push notification device.
 */
public class PushOtpFactor extends PasscodeDeliveryFactor {

    /**
     * Creates the factor for the given selection context.
     *
     * @param context the selection context
     */
    public PushOtpFactor(FactorSelectionContext context) {
        super(context);
    }

    /**
     * Reached only once a device is selected; the passcode is pushed to the selected device.
     */
    @Override
    protected PasscodeDelivery deliverPasscode() {
        return context.apiAccess().sendPushOTP(context.user(), context.selectedFactorId());
    }

    /**
     * Called when no device is selected yet; the session moves to the push OTP device choice
     * screen.
     */
    @Override
    protected void requireDeviceSelection() throws Exception {
        goTo(RadiusSession.AuthStep.SELECT_P_OTP);
    }
}
