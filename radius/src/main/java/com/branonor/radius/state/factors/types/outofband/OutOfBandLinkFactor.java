package com.branonor.radius.state.factors.types.outofband;

import com.branonor.radius.api.IdPAPIException;
import com.branonor.radius.state.factors.types.FactorSelectionContext;

/*
* Link-To-Accept over SMS/Email: the authentication is run for the selected
* factor and the factor type, and the expiration is reported as a
* Link-To-Accept request.
*/
public abstract class OutOfBandLinkFactor extends OutOfBandFactor {

    protected OutOfBandLinkFactor(final FactorSelectionContext context) {
        super(context);
    }

    @Override
    protected void performOutOfBandAuth() throws IdPAPIException {
        // The factor type is passed too, since the same call serves both SMS and email links.
        context.session().performOutOfBandAuthLink(context.selectedFactor(), context.factorType());
    }

    @Override
    protected String expiredRequestDescription() {
        return "Link-To-Accept request";
    }
}
