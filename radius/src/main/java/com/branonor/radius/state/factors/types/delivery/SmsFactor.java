/*
 * SMS passcode factor; the base class chooses between the SMS device step and sending the text
 * through the API.
 */
package com.branonor.radius.state.factors.types.delivery;

import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.state.factors.types.FactorSelectionContext;

public class SmsFactor extends PasscodeDeliveryFactor {

    public SmsFactor(final FactorSelectionContext context) {
        super(context);
    }

    @Override
    protected String deliverPasscode() {
        return context.apiAccess().sendSMS(context.user(), context.selectedFactorId());
    }

    @Override
    protected void requireDeviceSelection() throws Exception {
        // SELECT_SMS is shared with the SMS link factor.
        goTo(RadiusSession.AuthStep.SELECT_SMS);
    }
}
