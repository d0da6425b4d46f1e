/*
 * Top-level OATH strategy that picks one of the other three strategies on each call and delegates
 * to it. The selection message uses the full chain. The type list, the device requirement and the
 * TOTP step skip the ungrouped check: they use grouped only when the session has more than one
 * OATH device, and validate-against-all otherwise. Select-type handling always goes through
 * OATHFactorUngrouped.
 */
package com.branonor.radius.state.factors.strategy;

import com.google.common.collect.Lists;
import com.branonor.radius.api.FactorInfo;
import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.state.flow.AuthenticationFlow;
import com.branonor.radius.state.flow.AuthenticationFlowFactory;
import com.branonor.radius.state.flow.SecondFactorsChallenge;

import java.util.List;

public class OATHValidateByDevice implements OATHFactorOnSelectTypeStateDescription {

    @Override
    public String addDescriptionTo2FSelectionChallengeMessage(List<FactorInfo> oathFactors, FactorTypePositionCounter counter, String message, AuthenticationFlow authenticationFlow) {
        // The reduce calls acc.challenge(next), starting from Ungrouped. An ungrouped flow keeps
        // Ungrouped; otherwise Grouped wins when there is more than one device; otherwise
        // ValidateAgainstAllDevices is chosen.
        OATHFactorAsOptionDescriptionStrategy chosenStrategy = Lists.<OATHFactorAsOptionDescriptionStrategy>newArrayList(new OATHFactorGrouped(oathFactors), new OATHFactorValidateAgainstAllDevices())
                .stream()
                .reduce(new OATHFactorUngrouped(authenticationFlow),
                        OATHFactorAsOptionDescriptionStrategy::challenge);

        return chosenStrategy.addDescriptionTo2FSelectionChallengeMessage(oathFactors, counter, message, authenticationFlow);
    }

    @Override
    public OATHFactorAsOptionDescriptionStrategy challenge(OATHFactorAsOptionDescriptionStrategy defaultStrategy) {
        // Returns itself every time, so as the receiver in a chain it ends the selection there.
        return this;
    }

    @Override
    public void onSelectTypeStateRequireTOTPDeviceIfApply(RadiusSession session, Object ctx) throws Exception {
        OATHFactorOnSelectTypeStateDescription defaultStrategy = new OATHFactorUngrouped(AuthenticationFlowFactory.getInstance().create(session.getAuthFlow()));
        defaultStrategy.onSelectTypeStateRequireTOTPDeviceIfApply(session, ctx);
    }

    @Override
    public void addFirstOATHAsTypeIfApply(List<String> factorTypes, List<FactorInfo> oathFactors) {
        // With two devices, Grouped inserts "oath" first; with one device,
        // ValidateAgainstAllDevices leaves the list unchanged.
        new OATHFactorGrouped(oathFactors).challenge(new OATHFactorValidateAgainstAllDevices()).addFirstOATHAsTypeIfApply(factorTypes, oathFactors);
    }

    @Override
    public void requireTOTPDeviceIfApply(RadiusSession radiusSession, Object ctx, SecondFactorsChallenge secondFactorsChallenge) throws Exception {
        new OATHFactorGrouped(radiusSession.getOathFactors()).challenge(new OATHFactorValidateAgainstAllDevices()).requireTOTPDeviceIfApply(radiusSession, ctx, secondFactorsChallenge);
    }
    @Override
    public void onTOTPStepRequireTOTPDeviceIfApply(RadiusSession session, Object ctx) throws Exception {
        new OATHFactorGrouped(session.getOathFactors()).challenge(new OATHFactorValidateAgainstAllDevices()).onTOTPStepRequireTOTPDeviceIfApply(session, ctx);
    }

}
