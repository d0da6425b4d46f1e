/*
 * Adds a factor's push-to-accept-symbol capability by passing the wrapped FactorInfo to
 * addPushSymbol. PushAuthenticationFactor chooses this class when a capability reads
 * push_accept_symbol.
 */
package com.branonor.radius.state.factors.capabilities;

import com.branonor.radius.api.FactorInfo;
import com.branonor.radius.state.factors.AuthenticationFactor;
import com.branonor.radius.state.flow.SecondFactorsChallengeBuilder;

public class PushToAcceptSymbolCapability extends AuthenticationFactor {
    public PushToAcceptSymbolCapability(FactorInfo factor) {
        super(factor);
    }

    @Override
    public void addToBuilder(SecondFactorsChallengeBuilder challengeBuilder) {
        challengeBuilder.addPushSymbol(factor);
    }
}
