/*
 * Marks the end of a sequence whose outcome a step has already produced. Every step callback
 * returns this same object, and every finish and biometric callback does nothing, so later steps
 * neither reply to the client nor change the session. A step returns it to stop the sequence once
 * it has answered, as the CIAM flow does.
 */
package com.branonor.radius.state.flow;

import com.branonor.radius.core.NullRadiusResponseHandler;
import com.branonor.radius.core.RadiusResponseHandler;
import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.core.UDPRadiusProcessor;
import com.branonor.radius.core.UDPRequestEntry;

public class FinishAuthFlow implements AuthenticationFlow {

    @Override
    public AuthenticationFlow onPasswordStateValidateProtocol(RadiusSession radiusSession) {
        return this;
    }

    @Override
    public AuthenticationFlow onPasswordStateValidateUserManagement(RadiusSession radiusSession, Object ctx) {
        return this;
    }

    @Override
    public AuthenticationFlow onPasswordStateSendChallengeIfPasswordIsEmptyAndIsRequired(RadiusSession radiusSession,
        Object context) throws Exception {
        return this;
    }

    @Override
    public AuthenticationFlow onPasswordStatePerformQueryAdaptive(RadiusSession radiusSession,
                                                                  Object radiusProcessor) throws Exception {
        return this;
    }

    @Override
    public AuthenticationFlow onPasswordStateValidateUserAndPassword(RadiusSession radiusSession,
                                                                     Object context) throws Exception {
        return this;
    }

    @Override
    public AuthenticationFlow onPasswordStateGetAndValidateSecondFactors(RadiusSession radiusSession,
                                                                         Object context) throws Exception {
        return this;
    }

    /**
     * Left empty because the step that returned this flow has already answered the client, for
     * example after a CIAM accept, reject or challenge.
     */
    @Override
    public void onPasswordStateFinish(RadiusSession radiusSession, Object context) throws Exception {

    }

    @Override
    public void onSelectBiometricStateSuccess(RadiusSession radiusSession, Object ctx) throws Exception {

    }

    @Override
    public void onSelectBiometricStateFailed(RadiusSession radiusSession, Object ctx) throws Exception {

    }

    @Override
    public RadiusResponseHandler obtainProxyResponseHandlerForUnknownVendor() {
        // Returns a new NullRadiusResponseHandler on every call instead of null.
        return new NullRadiusResponseHandler();
    }

    @Override
    public RadiusSession onWaitingAcceptStateRestartSession(RadiusSession radiusSession,
        UDPRadiusProcessor udpRadiusProcessor, UDPRequestEntry request) throws Exception {
        // Returns the given session unchanged, so no restart happens after the flow has finished.
        return radiusSession;
    }

    @Override
    public AuthenticationFlow onTOTPStateValidate(RadiusSession radiusSession, Object ctx) throws Exception {
        return this;
    }

    /**
     * A no-op, like the password finish, so a TOTP sequence that ends here sends nothing more.
     */
    @Override
    public void onTOTPStateFinish(RadiusSession radiusSession, Object ctx) throws Exception {
    }
}
