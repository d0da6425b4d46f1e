/*
 * Turns one factor's biometric type names into options on the second-factor challenge builder,
 * passing the same factor to each add call.
 */
package com.branonor.radius.state.factors.capabilities;

import com.branonor.radius.api.FactorInfo;
import com.branonor.radius.state.factors.AuthenticationFactor;
import com.branonor.radius.state.flow.SecondFactorsChallengeBuilder;

/**
 * Capability "push_accept_biometric": one option per supported biometric type.
 */
public class PushToAcceptBiometricCapability extends AuthenticationFactor {
    /**
     * The factor given here is the one whose biometric types addToBuilder reads.
     */
    public PushToAcceptBiometricCapability(FactorInfo factor) {
        super(factor);
    }

    @Override
    public void addToBuilder(SecondFactorsChallengeBuilder challengeBuilder) {
        // Null biometric types throw; other type names are ignored, case-insensitively.
        for (String biometricType : factor.getBiometricTypes()) {
            // Each matching entry triggers its own builder call, so a repeated name such as two
            // "face" entries calls the builder twice.
            if ("fingerprint".equalsIgnoreCase(biometricType)) {
                challengeBuilder.addBiometricFingerprint(factor);
            }

            if ("face".equalsIgnoreCase(biometricType)) {
                challengeBuilder.addBiometricFace(factor);
            }
        }
    }
}
