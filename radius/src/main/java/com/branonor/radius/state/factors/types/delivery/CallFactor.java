/*
 * Passcode factor delivered by phone call; the base class chooses between selecting a call device
 * and placing the call.
 */
package com.branonor.radius.state.factors.types.delivery;

import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.state.factors.types.FactorSelectionContext;

public class CallFactor extends PasscodeDeliveryFactor {

    public CallFactor(final FactorSelectionContext context) {
        super(context);
    }

    @Override
    protected String deliverPasscode() {
        // An ERROR:-prefixed result makes the base class reject access.
        return context.apiAccess().makePhoneCall(context.user(), context.selectedFactorId());
    }

    @Override
    protected void requireDeviceSelection() throws Exception {
        goTo(RadiusSession.AuthStep.SELECT_CALL);
    }
}
