/*
 * Adds a factor's plain push capability by passing the wrapped FactorInfo to the builder's
 * addPush, without checking its type or capabilities.
 */
package com.branonor.radius.state.factors.capabilities;

import com.branonor.radius.api.FactorInfo;
import com.branonor.radius.state.factors.AuthenticationFactor;
import com.branonor.radius.state.flow.SecondFactorsChallengeBuilder;

public class PushAuthenticationCapability extends AuthenticationFactor {
    public PushAuthenticationCapability(FactorInfo factor) {
        super(factor);
    }

    @Override
    public void addToBuilder(SecondFactorsChallengeBuilder challengeBuilder) {
        challengeBuilder.addPush(factor);
    }
}
