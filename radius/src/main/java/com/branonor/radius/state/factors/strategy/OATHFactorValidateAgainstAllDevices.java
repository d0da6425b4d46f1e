/*
 * Strategy that offers no choice of device: the user goes straight to the TOTP step. It is the
 * last fallback when neither grouped nor ungrouped listing applies. Before that step,
 * requireTOTPDeviceIfApply lets the token restriction policy from the server configuration demand
 * a password first.
 */
package com.branonor.radius.state.factors.strategy;

import com.branonor.radius.api.FactorInfo;
import com.branonor.radius.core.OATHConfiguration;
import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.core.RadiusState;
import com.branonor.radius.core.UDPRadiusProcessor;
import com.branonor.radius.state.flow.AuthenticationFlow;
import com.branonor.radius.state.flow.SecondFactorsChallenge;

import java.util.List;

public class OATHFactorValidateAgainstAllDevices implements OATHFactorOnSelectTypeStateDescription {

    @Override
    public String addDescriptionTo2FSelectionChallengeMessage(List<FactorInfo> oathFactors, FactorTypePositionCounter counter, String basicMessage, AuthenticationFlow authenticationFlow) {
        String combinationDescription = basicMessage;

        if (oathFactors.size() > 0) {
            // With at least one OATH device, the message becomes TOTP_OR + " \n-OR- " + message;
            // the counter is never used.
            combinationDescription = RadiusState.TOTP_OR + " \n-OR- " + basicMessage;
        }

        return combinationDescription;
    }

    @Override
    public OATHFactorAsOptionDescriptionStrategy challenge(OATHFactorAsOptionDescriptionStrategy defaultStrategy) {
        // If the fallback has this same class, it returns this. Otherwise it asks the fallback to
        // choose, offering this in turn: OATHFactorGrouped returns itself when there is more than
        // one device and returns this otherwise.
        return this.getClass().equals(defaultStrategy.getClass()) ? this : defaultStrategy.challenge(this);
    }

    @Override
    public void onSelectTypeStateRequireTOTPDeviceIfApply(RadiusSession session, Object ctx) throws Exception {
        RadiusSession.AuthStep.SELECT_TOTP.toNextState(session, ctx);
    }

    @Override
    public void addFirstOATHAsTypeIfApply(List<String> factorTypes, List<FactorInfo> oathFactors) {
        // Don't apply
    }

    @Override
    public void requireTOTPDeviceIfApply(RadiusSession radiusSession, Object ctx, SecondFactorsChallenge secondFactorsChallenge) throws Exception {
        OATHFactorTokenRestrictionStrategy tokenStrategy =
                OATHConfiguration.createFromServerConfig().getTokenRestrictionStrategy();
        tokenStrategy.applyOrTransitionate(radiusSession, (UDPRadiusProcessor) ctx, RadiusSession.AuthStep.TOTP);
    }

    @Override
    public void onTOTPStepRequireTOTPDeviceIfApply(RadiusSession session, Object ctx) throws Exception {
        session.setAuthStep(RadiusSession.AuthStep.TOTP);
        session.getRadiusResponseHandler()
                .sendChallengeRadiusResponse(RadiusState.TOTP_CHALLENGE, session);
    }

}
