/*
 * Token policy with no password requirement: applyOrTransitionate moves straight to the given next
 * step and never looks at the RADIUS password.
 */
package com.branonor.radius.state.factors.strategy;

import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.core.UDPRadiusProcessor;

public class OATHFactorTokenIsNotRequired implements OATHFactorTokenRestrictionStrategy{
    @Override
    public void applyOrTransitionate(RadiusSession radiusSession, UDPRadiusProcessor ctx, RadiusSession.AuthStep nextStep) throws Exception {
        nextStep.toNextState(radiusSession, ctx);
    }
}
