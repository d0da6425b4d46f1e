package com.branonor.radius.state.factors.types.delivery;

import com.branonor.radius.api.PasscodeDelivery;
import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.state.factors.types.FactorSelectionContext;

/**
 * Delivers a one-time password via a phone call.
 */
public class CallFactor extends PasscodeDeliveryFactor {

    /**
     * Creates the factor for the given selection context.
     *
     * @param context the selection context
     */
    public CallFactor(FactorSelectionContext context) {
        super(context);
    }

    /**
     * Reached only once a device is selected, so the selected factor id always refers to the phone
     * the user picked.
     */
    @Override
    protected PasscodeDelivery deliverPasscode() {
        return context.apiAccess().makePhoneCall(context.user(), context.selectedFactorId());
    }

    /**
     * Called when no device is selected yet; the session moves to the call device choice screen.
     */
    @Override
    protected void requireDeviceSelection() throws Exception {
        goTo(RadiusSession.AuthStep.SELECT_CALL);
    }
}
