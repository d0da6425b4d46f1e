/*
 * Token policy that requires a RADIUS password. If the request's password is null, empty or
 * whitespace, it sends the password challenge and does not move on; otherwise it advances to the
 * given step.
 */
package com.branonor.radius.state.factors.strategy;

import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.core.RadiusState;
import com.branonor.radius.core.UDPRadiusProcessor;

import org.apache.commons.lang3.StringUtils;

public class OATHFactorTokenIsRequired implements OATHFactorTokenRestrictionStrategy {
    @Override
    public void applyOrTransitionate(RadiusSession radiusSession, UDPRadiusProcessor ctx, RadiusSession.AuthStep nextStep) throws Exception {
        if (StringUtils.isBlank(ctx.getRadiusPassword())) {
            radiusSession.getRadiusResponseHandler()
                    .sendChallengeRadiusResponse(RadiusState.PASSWORD_CHALLENGE, radiusSession);
            return;
        }
        nextStep.toNextState(radiusSession, ctx);
    }
}
