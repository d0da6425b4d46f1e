/*
 * Policy hook that decides whether a session may advance to nextStep or must first answer another
 * challenge.
 */
package com.branonor.radius.state.factors.strategy;

import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.core.UDPRadiusProcessor;

public interface OATHFactorTokenRestrictionStrategy {
    void applyOrTransitionate(RadiusSession radiusSession, UDPRadiusProcessor ctx, RadiusSession.AuthStep nextStep) throws Exception;

}
