/*
 * OATH factor: no passcode is delivered, and device selection is decided by the OATH configuration
 * built from server config.
 */
package com.branonor.radius.state.factors.types.delivery;

import com.branonor.radius.core.OATHConfiguration;
import com.branonor.radius.state.factors.types.FactorSelectionContext;

public class OathFactor extends PasscodeDeliveryFactor {

    public OathFactor(final FactorSelectionContext context) {
        super(context);
    }

    @Override
    protected String deliverPasscode() {
        // The result holds no ERROR: prefix, so the base class goes straight to the OTP challenge.
        return "";
    }

    @Override
    protected void requireDeviceSelection() throws Exception {
        OATHConfiguration.createFromServerConfig().getValidationForSelectTypeStepStrategy()
                .onSelectTypeStateRequireTOTPDeviceIfApply(context.session(), context.processor());
    }
}
