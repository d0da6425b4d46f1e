package com.branonor.radius.state.factors.types.delivery;

import com.branonor.radius.api.PasscodeDelivery;
import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.state.factors.types.FactorSelectionContext;

/**
 * Delivers a one-time password through the help desk service.
 */
public class HelpDeskFactor extends PasscodeDeliveryFactor {

    /**
     * Creates the factor for the given selection context.
     *
     * @param context the selection context
     */
    public HelpDeskFactor(FactorSelectionContext context) {
        super(context);
    }

    @Override
    protected PasscodeDelivery deliverPasscode() {
        return context.apiAccess().sendHelpDesk(context.user(), context.selectedFactorId());
    }

    /**
     * Called when no device is selected yet; the session moves to the help desk choice screen.
     */
    @Override
    protected void requireDeviceSelection() throws Exception {
        goTo(RadiusSession.AuthStep.SELECT_HELP_DESK);
    }

    /**
     * The help desk number is shown unmasked, since the user must be able to dial it to get the
     * passcode.
     */
    @Override
    protected String describeDelivery(String factorValue) {
        return ". Call: " + factorValue + " to get your passcode";
    }
}
