/*
 * Help-desk passcode factor: the API sends the request to the help desk, and the challenge names
 * the number to call.
 */
package com.branonor.radius.state.factors.types.delivery;

import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.state.factors.types.FactorSelectionContext;

public class HelpDeskFactor extends PasscodeDeliveryFactor {

    public HelpDeskFactor(final FactorSelectionContext context) {
        super(context);
    }

    @Override
    protected String deliverPasscode() {
        return context.apiAccess().sendHelpDesk(context.user(), context.selectedFactorId());
    }

    @Override
    protected void requireDeviceSelection() throws Exception {
        goTo(RadiusSession.AuthStep.SELECT_HELP_DESK);
    }

    @Override
    protected String describeDelivery(final String factorValue) {
        // Overrides the masked delivery target, so the challenge shows the full factor value as
        // the number to call.
        return ". Call: " + factorValue + " to get your passcode";
    }
}
