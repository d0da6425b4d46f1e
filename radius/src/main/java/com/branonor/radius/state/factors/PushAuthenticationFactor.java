/*
 * Expands a push factor into one challenge-menu entry for each capability the factor lists. Each
 * capability name is mapped to a capability factor built from the same FactorInfo, which then adds
 * itself to the builder. Names without a mapping go to a NullAuthenticationFactor.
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
    /**
     * Four capability names are recognised, and each PushAuthenticationFactor builds its own copy
     * of this map.
     */
    private final FactoryBasedOnType<AuthenticationFactor, FactorInfo> capabilityByTypeMap = new FactoryBasedOnType<>(
            ImmutableMap.of(
                    "push_accept", PushToAcceptAuthenticationCapability::new,
                    "push", PushAuthenticationCapability::new,
                    "push_accept_biometric", PushToAcceptBiometricCapability::new,
                    "push_accept_symbol", PushToAcceptSymbolCapability::new
            )
    );

    public PushAuthenticationFactor(FactorInfo factorInfo) {
        super(factorInfo);
    }

    @Override
    public void addToBuilder(SecondFactorsChallengeBuilder builder) {
        // Entries are added in the order of the capability list. A default
        // NullAuthenticationFactor is constructed on every iteration, even when the name has a
        // mapping.
        for (String capability : factor.getCapabilities()) {
            AuthenticationFactor authenticationFactor = capabilityByTypeMap
                    .getEntityOrDefault(capability, factor, new NullAuthenticationFactor(factor));
            authenticationFactor.addToBuilder(builder);
        }
    }
}
