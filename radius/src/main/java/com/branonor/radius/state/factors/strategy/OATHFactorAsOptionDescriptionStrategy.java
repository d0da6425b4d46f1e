/*
 * Strategy for how OATH (TOTP/HOTP) devices are offered and chosen during second-factor selection.
 * It describes them in the selection message, may add "oath" to the type list, picks among
 * strategies through challenge, and drives the device-selection and TOTP steps.
 */
package com.branonor.radius.state.factors.strategy;

import com.branonor.radius.api.FactorInfo;
import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.state.flow.AuthenticationFlow;
import com.branonor.radius.state.flow.SecondFactorsChallenge;

import java.util.List;

public interface OATHFactorAsOptionDescriptionStrategy {

    String addDescriptionTo2FSelectionChallengeMessage(List<FactorInfo> oathFactors, FactorTypePositionCounter position, String message, AuthenticationFlow authenticationFlow);

    void requireTOTPDeviceIfApply(RadiusSession radiusSession, Object ctx, SecondFactorsChallenge secondFactorsChallenge) throws Exception;

    /**
     * The receiver returns itself when it applies; otherwise it returns the given strategy, or
     * that strategy's own choice, so that a reduce over several strategies settles on one.
     */
    OATHFactorAsOptionDescriptionStrategy challenge(OATHFactorAsOptionDescriptionStrategy defaultStrategy);

    void addFirstOATHAsTypeIfApply(List<String> types, List<FactorInfo> oathFactors);

    void onTOTPStepRequireTOTPDeviceIfApply(RadiusSession radiusSession, Object ctx) throws Exception;
}
