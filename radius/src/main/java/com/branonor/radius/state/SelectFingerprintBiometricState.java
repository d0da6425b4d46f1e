package com.branonor.radius.state;

import com.branonor.radius.api.FactorInfo;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * The SelectFingerprintBiometricState it is responsible to select the fingerprint biometric device
 * based on the challenge sent and uses inheritance.
 *
 */
public class SelectFingerprintBiometricState extends SelectBiometricBaseState {

    /**
     * Uses the shared biometric menu; only the trace message differs.
     */
    private static final Logger logger = LoggerFactory.getLogger( SelectFingerprintBiometricState.class );

    @Override
    public String getChallengeMessage( List<FactorInfo> factors ) {
        logger.trace("Challenging for Biometric fingerprint factor selection");
        return super.getChallengeMessage(factors);
    }
}
