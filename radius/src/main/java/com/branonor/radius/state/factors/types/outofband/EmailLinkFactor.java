/*
 * Link-To-Accept by email: the device is picked through SELECT_EMAIL, the step the email passcode
 * factor also uses, before the link flow runs.
 */
package com.branonor.radius.state.factors.types.outofband;

import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.state.factors.types.FactorSelectionContext;

public class EmailLinkFactor extends OutOfBandLinkFactor {

    public EmailLinkFactor(final FactorSelectionContext context) {
        super(context);
    }

    @Override
    protected void requireDeviceSelection() throws Exception {
        goTo(RadiusSession.AuthStep.SELECT_EMAIL);
    }
}
