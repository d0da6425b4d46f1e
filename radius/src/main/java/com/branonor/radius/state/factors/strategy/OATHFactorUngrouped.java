/*
 * Strategy that lists each OATH device as its own numbered option and, in the select-type state,
 * challenges the user to pick one. It applies only when the session's authentication flow is one
 * of the four classes in UNGROUPED_AUTH_FLOWS. createSelectTOTPDeviceChallengeMessage builds that
 * challenge from the session's OATH factors through SecondFactorsChallengeFactory, passing this
 * strategy in to describe them.
 */
package com.branonor.radius.state.factors.strategy;

import com.google.common.collect.Lists;
import com.branonor.radius.api.FactorInfo;
import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.state.flow.AuthenticationFlow;
import com.branonor.radius.state.flow.AuthenticationFlowFactory;
import com.branonor.radius.state.flow.PinOtpAuthFlow;
import com.branonor.radius.state.flow.SecondFactorsChallenge;
import com.branonor.radius.state.flow.SecondFactorsChallengeFactory;
import com.branonor.radius.state.flow.TOTPAndPasswordAuthFlow;
import com.branonor.radius.state.flow.TOTPAuthFlow;
import com.branonor.radius.state.flow.TOTPPasswordAuthFlow;

import java.util.List;

public class OATHFactorUngrouped implements OATHFactorOnSelectTypeStateDescription {
    private AuthenticationFlow authenticationFlow;

    /**
     * challenge matches these by exact class, so a subclass of one of these flows does not
     * qualify.
     */
    private static List<Class> UNGROUPED_AUTH_FLOWS =
            Lists.newArrayList(TOTPAuthFlow.class, TOTPAndPasswordAuthFlow.class, TOTPPasswordAuthFlow.class, PinOtpAuthFlow.class);

    public OATHFactorUngrouped(AuthenticationFlow authenticationFlow) {
        this.authenticationFlow = authenticationFlow;
    }

    @Override
    public String addDescriptionTo2FSelectionChallengeMessage(List<FactorInfo> oathFactors, FactorTypePositionCounter counter, String message, AuthenticationFlow authenticationFlow) {
        // Folds the device values into the message, one numbered line each. With the counter at 3
        // and devices "a" and "b", "msg" becomes "msg \n3 for A. \n4 for B. ". An empty list
        // returns the message unchanged.
        return oathFactors.stream().map(FactorInfo::getValue).reduce(message,
                (messageSoFar, deviceValue) -> messageSoFar + addDescriptionToChallengeMessage(counter, deviceValue));
    }

    @Override
    public void requireTOTPDeviceIfApply(RadiusSession radiusSession, Object ctx, SecondFactorsChallenge secondFactorsChallenge) throws Exception {
        radiusSession.getRadiusResponseHandler()
                .sendChallengeRadiusResponse(secondFactorsChallenge.printChallengeMessage(), radiusSession);
        radiusSession.setAuthStep(RadiusSession.AuthStep.SELECT_TOTP_DEVICE);
    }

    @Override
    public OATHFactorAsOptionDescriptionStrategy challenge(OATHFactorAsOptionDescriptionStrategy defaultStrategy) {
        return UNGROUPED_AUTH_FLOWS.contains(authenticationFlow.getClass()) ? this : defaultStrategy;
    }

    @Override
    public void onSelectTypeStateRequireTOTPDeviceIfApply(RadiusSession session, Object ctx) throws Exception {
        requireTOTPDeviceIfApply(session, ctx, createSelectTOTPDeviceChallengeMessage(session));
    }

    @Override
    public void addFirstOATHAsTypeIfApply(List<String> factorTypes, List<FactorInfo> oathFactors) {
        //don't apply
    }

    @Override
    public void onTOTPStepRequireTOTPDeviceIfApply(RadiusSession session, Object ctx) throws Exception {
        //Don't apply
    }

    public String addDescriptionToChallengeMessage(FactorTypePositionCounter counter, String factor) {
        // Each call uses one number and upper-cases the device value; for example, the counter at
        // 2 with "phone" gives " \n2 for PHONE. ".
        return " \n" + counter.inc() + " for " + factor.toUpperCase() + ". ";
    }

    /**
     * Creates a new flow from the session's stored flow on every call, so it does not use the
     * authenticationFlow field.
     */
    public SecondFactorsChallenge createSelectTOTPDeviceChallengeMessage(RadiusSession session) {
        return new SecondFactorsChallengeFactory()
                .create(session.getOathFactors(), this,
                        AuthenticationFlowFactory.getInstance().create(session.getAuthFlow()));
    }
}
