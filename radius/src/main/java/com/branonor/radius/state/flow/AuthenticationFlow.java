/*
 * Declares the step callbacks a RADIUS authentication state machine calls in turn. Each step
 * returns the flow to use for the next step, so an implementation can switch to a failed or
 * finished flow partway through. The TOTP callbacks come from the parent interface.
 */
package com.branonor.radius.state.flow;

import com.branonor.radius.core.RadiusResponseHandler;
import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.core.UDPRadiusProcessor;
import com.branonor.radius.core.UDPRequestEntry;

public interface AuthenticationFlow extends AuthenticationFlowTOTPState {

    /**
     * The only step callback without a context argument; the caller continues with the flow it
     * returns.
     */
    AuthenticationFlow onPasswordStateValidateProtocol(RadiusSession session);

    AuthenticationFlow onPasswordStateValidateUserManagement(RadiusSession session, Object context) throws Exception;

    AuthenticationFlow onPasswordStateSendChallengeIfPasswordIsEmptyAndIsRequired(RadiusSession session, Object context)
            throws Exception;

    AuthenticationFlow onPasswordStatePerformQueryAdaptive(RadiusSession session, Object context) throws Exception;

    AuthenticationFlow onPasswordStateValidateUserAndPassword(RadiusSession session, Object context) throws Exception;

    AuthenticationFlow onPasswordStateGetAndValidateSecondFactors(RadiusSession session, Object context)
            throws Exception;

    void onPasswordStateFinish(RadiusSession session, Object context) throws Exception;

    void onSelectBiometricStateSuccess(RadiusSession session, Object context) throws Exception;

    void onSelectBiometricStateFailed(RadiusSession session, Object context) throws Exception;

    /**
     * The failed and finished flows shown here return a new NullRadiusResponseHandler rather than
     * null.
     */
    RadiusResponseHandler obtainProxyResponseHandlerForUnknownVendor();

    /**
     * Returns the session to continue with; the failed and finished flows return the given session
     * unchanged.
     */
    RadiusSession onWaitingAcceptStateRestartSession(RadiusSession radiusSession, UDPRadiusProcessor udpRadiusProcessor,
        UDPRequestEntry udpRequestEntry) throws Exception;
}
