/*
 * YubiKey factor: selecting it just routes the session to the YubiKey OTP selection step, whatever
 * device state the session holds.
 */
package com.branonor.radius.state.factors.types.routing;

import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.state.factors.types.FactorSelectionContext;
import com.branonor.radius.state.factors.types.FactorTypeBase;

public class YubikeyFactor extends FactorTypeBase {

    public YubikeyFactor(final FactorSelectionContext context) {
        super(context);
    }

    @Override
    public void select() throws Exception {
        goTo(RadiusSession.AuthStep.SELECT_YUBICOOTP);
    }
}
