/*
 * Link-To-Accept by SMS: the device is picked through SELECT_SMS, shared with the SMS passcode
 * factor, before the link flow runs.
 */
package com.branonor.radius.state.factors.types.outofband;

import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.state.factors.types.FactorSelectionContext;

public class SmsLinkFactor extends OutOfBandLinkFactor {

    public SmsLinkFactor(final FactorSelectionContext context) {
        super(context);
    }

    @Override
    protected void requireDeviceSelection() throws Exception {
        goTo(RadiusSession.AuthStep.SELECT_SMS);
    }
}
