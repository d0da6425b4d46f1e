/*
 * Push-To-Accept factor: the base class runs it for the selected device and handles expiry,
 * rejection or success; this class adds the selection step and wording.
 */
package com.branonor.radius.state.factors.types.outofband;

import com.branonor.radius.api.IdPAPIException;
import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.state.factors.types.FactorSelectionContext;

public class PushAcceptFactor extends OutOfBandFactor {

    public PushAcceptFactor(final FactorSelectionContext context) {
        super(context);
    }

    @Override
    protected void performOutOfBandAuth() throws IdPAPIException {
        // Unlike the link factors, only the selected factor is passed here, not the factor type.
        context.session().performOutOfBandAuth(context.selectedFactor());
    }

    @Override
    protected void requireDeviceSelection() throws Exception {
        goTo(RadiusSession.AuthStep.SELECT_P2A);
    }

    @Override
    protected String expiredRequestDescription() {
        return "Push-To-Accept request";
    }
}
