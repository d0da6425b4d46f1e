package com.branonor.radius.state.factors.types.delivery;

import com.branonor.radius.api.PasscodeDelivery;
import com.branonor.radius.core.OATHConfiguration;
import com.branonor.radius.state.factors.types.FactorSelectionContext;

/**
 * Challenges the user for a locally generated OATH one-time password.
 */
public class OathFactor extends PasscodeDeliveryFactor {

    /**
     * Creates the factor for the given selection context.
     *
     * @param context the selection context
     */
    public OathFactor(FactorSelectionContext context) {
        super(context);
    }

    /**
     * Nothing is sent; the delivery is reported as successful with an empty value.
     */
    @Override
    protected PasscodeDelivery deliverPasscode() {
        // The stored passcode is empty, so checking the user's answer relies on OATH validation
        // rather than a comparison with a sent value.
        return PasscodeDelivery.delivered("");
    }

    /**
     * Delegates device selection to the configured OATH validation strategy.
     */
    @Override
    protected void requireDeviceSelection() throws Exception {
        // The configured strategy decides whether a TOTP device must be chosen first.
        OATHConfiguration.createFromServerConfig().
                getValidationForSelectTypeStepStrategy().
                onSelectTypeStateRequireTOTPDeviceIfApply(context.session(), context.processor());
    }
}
