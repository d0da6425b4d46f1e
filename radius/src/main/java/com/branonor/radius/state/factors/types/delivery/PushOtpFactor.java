/*
 * Push OTP passcode factor; the base class chooses between the Push OTP device step and sending
 * the push through the API.
 */
package com.branonor.radius.state.factors.types.delivery;

import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.state.factors.types.FactorSelectionContext;

public class PushOtpFactor extends PasscodeDeliveryFactor {

    public PushOtpFactor(final FactorSelectionContext context) {
        super(context);
    }

    @Override
    protected String deliverPasscode() {
        // The base class checks this result for the ERROR: prefix.
        return context.apiAccess().sendPushOTP(context.user(), context.selectedFactorId());
    }

    @Override
    protected void requireDeviceSelection() throws Exception {
        goTo(RadiusSession.AuthStep.SELECT_P_OTP);
    }
}
