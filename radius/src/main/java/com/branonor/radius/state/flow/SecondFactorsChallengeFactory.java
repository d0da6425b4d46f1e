/*
 * Builds a SecondFactorsChallenge from a list of factors by wrapping each factor in an
 * AuthenticationFactor chosen by its type and letting that wrapper add itself to a builder, in
 * list order, before the builder renders the menu.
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
     * Only the push type has its own wrapper; every other type falls back to
     * DefaultAuthenticationFactor.
     */
    private final FactoryBasedOnType<AuthenticationFactor, FactorInfo> authenticationFactorByTypeMap =
            new FactoryBasedOnType<>(ImmutableMap.of(
                    "push",  PushAuthenticationFactor::new
            ));

    public SecondFactorsChallengeFactory() {
    }

    public SecondFactorsChallenge create(List<FactorInfo> factors) {

        // Uses OATHFactorValidateAgainstAllDevices as the OATH strategy and passes a null flow to
        // the builder.
        return create(factors, new OATHFactorValidateAgainstAllDevices(), null);
    }

    public SecondFactorsChallenge create(List<FactorInfo> factors, OATHFactorAsOptionDescriptionStrategy factorTypeAsOptionStrategy, AuthenticationFlow authenticationFlow) {
        SecondFactorsChallengeBuilder builder = new SecondFactorsChallengeBuilder(factorTypeAsOptionStrategy, authenticationFlow);

        for (FactorInfo factor : factors) {
            // The default wrapper is constructed for every factor, push included, because it is an
            // argument evaluated before the lookup.
            AuthenticationFactor authenticationFactor = authenticationFactorByTypeMap.getEntityOrDefault(factor.getType(),
                    factor, new DefaultAuthenticationFactor(factor));

            authenticationFactor.addToBuilder(builder);
        }

        return builder.build();
    }
}
