/*
 * Adds a factor's push-to-accept capability by handing the wrapped FactorInfo to addPushAccept.
 * PushAuthenticationFactor chooses this class for the push_accept capability string.
 */
package com.branonor.radius.state.factors.capabilities;

import com.branonor.radius.api.FactorInfo;
import com.branonor.radius.state.factors.AuthenticationFactor;
import com.branonor.radius.state.flow.SecondFactorsChallengeBuilder;

public class PushToAcceptAuthenticationCapability extends AuthenticationFactor {
    public PushToAcceptAuthenticationCapability(FactorInfo factor) {
        super(factor);
    }

    @Override
    public void addToBuilder(SecondFactorsChallengeBuilder challengeBuilder) {
        challengeBuilder.addPushAccept(factor);
    }
}
