package com.branonor.radius.state.factors.types.delivery;

import com.branonor.radius.api.PasscodeDelivery;
import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.state.factors.types.FactorSelectionContext;

/**
 * Delivers a one-time password via SMS.
 */
public class SmsFactor extends PasscodeDeliveryFactor {

    /**
     * Creates the factor for the given selection context.
     *
     * @param context the selection context
     */
    public SmsFactor(FactorSelectionContext context) {
        super(context);
    }

    /**
     * Reached only once a device is selected; the SMS goes to the number behind the selected
     * factor id.
     */
    @Override
    protected PasscodeDelivery deliverPasscode() {
        return context.apiAccess().sendSMS(context.user(), context.selectedFactorId());
    }

    /**
     * Called when no device is selected yet; the session moves to the SMS device choice screen.
     */
    @Override
    protected void requireDeviceSelection() throws Exception {
        goTo(RadiusSession.AuthStep.SELECT_SMS);
    }
}
