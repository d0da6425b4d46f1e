/*
 * A factor that does nothing: addToBuilder leaves the builder untouched. PushAuthenticationFactor
 * uses it as the fallback for capability names it has not mapped.
 */
package com.branonor.radius.state.factors;

import com.branonor.radius.api.FactorInfo;
import com.branonor.radius.state.flow.SecondFactorsChallengeBuilder;

public class NullAuthenticationFactor extends AuthenticationFactor {

    public NullAuthenticationFactor(FactorInfo factor) {
        super(factor);
    }

    @Override
    public void addToBuilder(SecondFactorsChallengeBuilder challengeBuilder) {
        //Do Nothing
    }
}
