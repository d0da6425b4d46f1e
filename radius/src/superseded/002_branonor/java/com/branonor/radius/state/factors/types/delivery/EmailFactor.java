package com.branonor.radius.state.factors.types.delivery;

import com.branonor.radius.api.PasscodeDelivery;
import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.state.factors.types.FactorSelectionContext;

/**
 * Delivers a one-time password via email.
 */
public class EmailFactor extends PasscodeDeliveryFactor {

    /**
     * Creates the factor for the given selection context.
     *
     * @param context the selection context
     */
    public EmailFactor(FactorSelectionContext context) {
        super(context);
    }

    /**
     * Reached only once a device is selected; the email goes to the address behind the selected
     * factor id.
     */
    @Override
    protected PasscodeDelivery deliverPasscode() {
        return context.apiAccess().sendEmail(context.user(), context.selectedFactorId());
    }

    /**
     * Called when no device is selected yet; the session moves to the email device choice screen.
     */
    @Override
    protected void requireDeviceSelection() throws Exception {
        goTo(RadiusSession.AuthStep.SELECT_EMAIL);
    }
}
