/*
 * Face biometric factor: selecting it just routes the session to the face biometric selection
 * step, whether or not a device was chosen.
 */
package com.branonor.radius.state.factors.types.routing;

import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.state.factors.types.FactorSelectionContext;
import com.branonor.radius.state.factors.types.FactorTypeBase;

public class FaceFactor extends FactorTypeBase {

    public FaceFactor(final FactorSelectionContext context) {
        super(context);
    }

    @Override
    public void select() throws Exception {
        goTo(RadiusSession.AuthStep.SELECT_FACE_BIOMETRIC);
    }
}
