package com.branonor.radius.state.factors.types.routing;

import com.branonor.radius.state.factors.types.FactorSelectionContext;
import com.branonor.radius.state.factors.types.FactorTypeBase;

/*
 * Handler for auth types without a dedicated factor: selecting one fails
 * explicitly.
 */
public class UnsupportedFactor extends FactorTypeBase {

    /**
     * Every selection throws, so reaching this handler aborts the request with the factor type
     * named.
     */
    public UnsupportedFactor(final FactorSelectionContext context) {
        super(context);
    }

    @Override
    public void select() {
        throw new RuntimeException("Auth type: " + context.factorType() + " is not supported");
    }
}
