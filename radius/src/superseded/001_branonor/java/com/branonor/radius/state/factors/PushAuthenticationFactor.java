/*
 * Push factor that expands into one builder option per capability string, looking each one up in a
 * fixed map from capability names to capability classes. Names missing from the map fall back to
 * NullAuthenticationFactor, so they add nothing.
 */
package com.branonor.radius.state.factors;

import com.google.common.collect.ImmutableMap;
import com.branonor.radius.api.FactorInfo;
import com.branonor.radius.state.factors.capabilities.PushAuthenticationCapability;
import com.branonor.radius.state.factors.capabilities.PushToAcceptAuthenticationCapability;
import com.branonor.radius.state.factors.capabilities.PushToAcceptBiometricCapability;
import com.branonor.radius.state.factors.capabilities.PushToAcceptSymbolCapability;
import com.branonor.radius.state.flow.SecondFactorsChallengeBuilder;
import com.branonor.radius.util.FactoryBasedOnType;

public class PushAuthenticationFactor extends AuthenticationFactor {
    private final FactoryBasedOnType<AuthenticationFactor, FactorInfo> capabilityByTypeMap = new FactoryBasedOnType(
            ImmutableMap.of(
                    "push_accept", PushToAcceptAuthenticationCapability.class,
                    "push", PushAuthenticationCapability.class,
                    "push_accept_biometric", PushToAcceptBiometricCapability.class,
                    "push_accept_symbol", PushToAcceptSymbolCapability.class)
    );

    public PushAuthenticationFactor(FactorInfo factor) {
        super(factor);
    }

    @Override
    public void addToBuilder(SecondFactorsChallengeBuilder challengeBuilder) {
        // Options are added in the order of the factor's capability list, and each entry, repeats
        // included, gets its own addToBuilder call.
        for (String capability : factor.getCapabilities()) {
            // A new NullAuthenticationFactor default is created for every entry, even when the
            // name has a mapping.
            AuthenticationFactor authenticationFactor = capabilityByTypeMap.getEntityOrDefault(capability, factor, new NullAuthenticationFactor(factor));
            authenticationFactor.addToBuilder(challengeBuilder);
        }
    }
}
