/*
 * Strategy variant that also handles the select-type state, where it decides whether the user must
 * next pick a TOTP device.
 */
package com.branonor.radius.state.factors.strategy;

import com.branonor.radius.core.RadiusSession;

public interface OATHFactorOnSelectTypeStateDescription extends OATHFactorAsOptionDescriptionStrategy {
    void onSelectTypeStateRequireTOTPDeviceIfApply(RadiusSession session, Object ctx) throws Exception;

}
