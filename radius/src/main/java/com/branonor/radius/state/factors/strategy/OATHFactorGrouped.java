/*
 * Strategy that lists all OATH devices as a single "TOTP/HOTP" option and, once that option is
 * chosen, asks the user which device to use. It applies only when more than one OATH factor is
 * held. addFirstOATHAsTypeIfApply puts "oath" at the head of the type list, so the grouped option
 * comes first. The device-selection challenge is built by OATHFactorUngrouped.
 */
package com.branonor.radius.state.factors.strategy;

import com.branonor.radius.api.FactorInfo;
import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.state.flow.AuthenticationFlow;
import com.branonor.radius.state.flow.AuthenticationFlowFactory;
import com.branonor.radius.state.flow.SecondFactorsChallenge;

import java.util.List;

public class OATHFactorGrouped implements OATHFactorAsOptionDescriptionStrategy {

    private List<FactorInfo> oathFactors;

    public OATHFactorGrouped(List<FactorInfo> oathFactors) {
        this.oathFactors = oathFactors;
    }

    @Override
    public String addDescriptionTo2FSelectionChallengeMessage(List<FactorInfo> oathFactors, FactorTypePositionCounter counter, String message, AuthenticationFlow authenticationFlow) {
        // Uses one option number. For example, message "Choose" with the counter at 1 gives
        // "Choose \n1 for TOTP/HOTP. ". The list parameter is ignored here.
        return message + " \n" + counter.inc() + " for TOTP/HOTP. ";
    }

    @Override
    public OATHFactorAsOptionDescriptionStrategy challenge(OATHFactorAsOptionDescriptionStrategy defaultStrategy) {
        // With one device or none, grouping adds nothing, so the given fallback is returned.
        return oathFactors.size() > 1 ? this : defaultStrategy;
    }

    @Override
    public void addFirstOATHAsTypeIfApply(List<String> factorTypes, List<FactorInfo> oathFactors) {
        factorTypes.add(0, "oath");
    }

    @Override
    public void requireTOTPDeviceIfApply(RadiusSession radiusSession, Object ctx, SecondFactorsChallenge secondFactorsChallenge) throws Exception {
        radiusSession.getRadiusResponseHandler()
                .sendChallengeRadiusResponse(secondFactorsChallenge.printChallengeMessage(), radiusSession);
        radiusSession.setAuthStep(RadiusSession.AuthStep.SELECT_TOTP_DEVICE);
    }

    @Override
    public void onTOTPStepRequireTOTPDeviceIfApply(RadiusSession session, Object ctx) throws Exception {
        SecondFactorsChallenge selectDeviceChallenge = new OATHFactorUngrouped(AuthenticationFlowFactory.getInstance().create(session.getAuthFlow())).createSelectTOTPDeviceChallengeMessage(session);
        requireTOTPDeviceIfApply(session, ctx, selectDeviceChallenge);
    }

}
