/*
 * Symbol push factor: routes by session state to device selection, the symbol post step or symbol
 * selection.
 */
package com.branonor.radius.state.factors.types.routing;

import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.state.factors.types.FactorSelectionContext;
import com.branonor.radius.state.factors.types.FactorTypeBase;

import org.apache.commons.lang3.StringUtils;

public class PushAcceptSymbolFactor extends FactorTypeBase {

    public PushAcceptSymbolFactor(final FactorSelectionContext context) {
        super(context);
    }

    @Override
    public void select() throws Exception {
        if (!context.hasSelectedFactor()) {
            // Device choice reuses SELECT_P_OTP, the Push OTP factor's step.
            goTo(RadiusSession.AuthStep.SELECT_P_OTP);
        } else if (StringUtils.isNoneBlank(context.session().getSymbol())){
            goTo(RadiusSession.AuthStep.PS2A_POST);
        } else {
            goTo(RadiusSession.AuthStep.SELECT_PUSH_SYMBOL);
        }
    }
}
