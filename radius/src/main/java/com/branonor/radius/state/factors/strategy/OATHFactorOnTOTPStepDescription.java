/*
 * Strategy variant that redeclares the TOTP-step hook and adds no members of its own.
 */
package com.branonor.radius.state.factors.strategy;

import com.branonor.radius.core.RadiusSession;

public interface OATHFactorOnTOTPStepDescription extends OATHFactorAsOptionDescriptionStrategy {
    @Override
    void onTOTPStepRequireTOTPDeviceIfApply(RadiusSession session, Object ctx) throws Exception;

}
