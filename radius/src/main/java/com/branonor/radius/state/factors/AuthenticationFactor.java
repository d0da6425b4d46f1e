/*
 * Base type for objects that put one factor's challenge options on a
 * SecondFactorsChallengeBuilder; each subclass decides which builder methods addToBuilder calls.
 */
package com.branonor.radius.state.factors;

import com.branonor.radius.api.FactorInfo;
import com.branonor.radius.state.flow.SecondFactorsChallengeBuilder;

public abstract class AuthenticationFactor {
    protected FactorInfo factor;

    public AuthenticationFactor(FactorInfo factor) {
        this.factor = factor;
    }

    public abstract void addToBuilder(SecondFactorsChallengeBuilder challengeBuilder);

}
