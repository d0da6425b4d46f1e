/*
 * Turns a list of factor records into a second-factors challenge. Each factor is wrapped in an
 * AuthenticationFactor chosen by its type: "push" maps to the push wrapper, and every other type
 * gets the default one. Each wrapper adds itself to a single shared builder, and the builder's
 * result is returned. The order of the input list sets the order in which types first reach the
 * builder.
 */
package com.branonor.radius.state.flow;

import com.google.common.collect.ImmutableMap;
import com.branonor.radius.api.FactorInfo;
import com.branonor.radius.state.factors.AuthenticationFactor;
import com.branonor.radius.state.factors.DefaultAuthenticationFactor;
import com.branonor.radius.state.factors.PushAuthenticationFactor;
import com.branonor.radius.state.factors.strategy.OATHFactorAsOptionDescriptionStrategy;
import com.branonor.radius.state.factors.strategy.OATHFactorValidateAgainstAllDevices;
import com.branonor.radius.util.FactoryBasedOnType;

import java.util.List;

public class SecondFactorsChallengeFactory {

    /**
     * Maps a type name to a wrapper class; "push" is its only entry.
     */
    private final FactoryBasedOnType<AuthenticationFactor, FactorInfo>
            authenticationFactorByTypeMap = new FactoryBasedOnType<>(ImmutableMap.of("push", PushAuthenticationFactor.class));

    /**
     * Uses an OATH strategy that validates against all devices and a null flow, which the builder
     * passes on to its OATH description calls.
     */
    public SecondFactorsChallenge create(List<FactorInfo> factors) {
        return create(
                factors,
                new OATHFactorValidateAgainstAllDevices(),
                null);
    }

    public SecondFactorsChallenge create(
            List<FactorInfo> factors,
            OATHFactorAsOptionDescriptionStrategy factorTypeAsOptionStrategy,
            AuthenticationFlow authenticationFlow) {
        SecondFactorsChallengeBuilder builder = new SecondFactorsChallengeBuilder(factorTypeAsOptionStrategy, authenticationFlow);

        for(FactorInfo factor : factors) {
            AuthenticationFactor authenticationFactor =
                    authenticationFactorByTypeMap.getEntityOrDefault(
                            factor.getType(), factor, new DefaultAuthenticationFactor(factor));
            authenticationFactor.addToBuilder(builder);
        }

        return builder.build();
    }
}
