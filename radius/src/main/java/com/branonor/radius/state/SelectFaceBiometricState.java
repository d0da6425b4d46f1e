package com.branonor.radius.state;

import com.branonor.radius.api.FactorInfo;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * The SelectFaceBiometricState it is responsible to select the face biometric device
 * based on the challenge sent and uses inheritance.
 *
 */
public class SelectFaceBiometricState extends SelectBiometricBaseState {

    /**
     * Uses the shared biometric menu; only the trace message differs.
     */
    private static final Logger logger = LoggerFactory.getLogger( SelectFaceBiometricState.class );

    @Override
    public String getChallengeMessage( List<FactorInfo> factors ) {
        logger.trace("Challenging for Biometric face factor selection");
        return super.getChallengeMessage(factors);
    }
}
