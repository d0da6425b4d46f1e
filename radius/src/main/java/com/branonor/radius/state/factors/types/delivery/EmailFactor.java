/*
 * Passcode factor delivered by email; the base class chooses between selecting an email device and
 * sending the message.
 */
package com.branonor.radius.state.factors.types.delivery;

import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.state.factors.types.FactorSelectionContext;

public class EmailFactor extends PasscodeDeliveryFactor {

    public EmailFactor(final FactorSelectionContext context) {
        super(context);
    }

    @Override
    protected String deliverPasscode() {
        // The result is stored as the session OTP unless it starts with ERROR:.
        return context.apiAccess().sendEmail(context.user(), context.selectedFactorId());
    }

    @Override
    protected void requireDeviceSelection() throws Exception {
        goTo(RadiusSession.AuthStep.SELECT_EMAIL);
    }
}
