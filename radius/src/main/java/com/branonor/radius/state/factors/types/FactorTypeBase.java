/*
 * Shared base for factor-type strategies, holding their selection context. It offers two
 * transitions: goTo runs a given step with the context's session and processor, and abort first
 * records ABORTED on the session, then runs it.
 */
package com.branonor.radius.state.factors.types;

import com.branonor.radius.core.RadiusSession;

public abstract class FactorTypeBase implements FactorTypeStrategy {
    protected final FactorSelectionContext context;

    protected FactorTypeBase(FactorSelectionContext context) {
        this.context = context;
    }

    protected void goTo(RadiusSession.AuthStep step) throws Exception {
        step.toNextState(context.session(), context.processor());
    }

    protected void abort() throws Exception {
        // The step is stored before running, so the session's recorded step is already ABORTED
        // while the abort logic executes.
        context.session().setAuthStep(RadiusSession.AuthStep.ABORTED);
        context.session().getAuthStep().toNextState(context.session(), context.processor());
    }
}
