/*
 * Represents a failed stage as an end state. Every step callback returns this same object, so once
 * a step switches to it, the remaining steps pass through unchanged until a finish callback runs.
 * The finish callbacks use the stored stage to send a RADIUS reject, mark the session as wrongly
 * authenticated, and log the failure.
 */
package com.branonor.radius.state.flow;

import com.branonor.radius.core.NullRadiusResponseHandler;
import com.branonor.radius.core.RadiusResponseHandler;
import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.core.UDPRadiusProcessor;
import com.branonor.radius.core.UDPRequestEntry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FailedAuthFlow implements AuthenticationFlow {

    private static final Logger LOGGER = LoggerFactory.getLogger(FailedAuthFlow.class);

    /**
     * Supplies the stage name and message for the reject and the log, and the OTP token logged
     * after a TOTP failure.
     */
    private PasswordStateStage passwordStateStage;

    public FailedAuthFlow(PasswordStateStage passwordStateStage) {
        this.passwordStateStage = passwordStateStage;
    }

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

    @Override
    public void onPasswordStateFinish(RadiusSession radiusSession, Object context) throws Exception {
        // The reject text and the log line are built the same way; for example, stage "CIAM
        // Authentication" gives "CIAM Authentication failed for user: <user>. <message>".
        String stageName = this.passwordStateStage.printStage();
        String stageMessage = this.passwordStateStage.printMessage();
        radiusSession.getRadiusResponseHandler().sendRejectRadiusResponse(
                stageName + " failed for user: " + radiusSession.getUser() + ". " + this.passwordStateStage
                        .printMessage(), radiusSession);
        // Runs only after the reject has been sent, so an exception while sending leaves the
        // session unmarked.
        radiusSession.notifyAuthenticationWrong();
        LOGGER.info(stageName + " failed for user: " + radiusSession.getUser() + ". " + stageMessage);
    }

    @Override
    public void onSelectBiometricStateSuccess(RadiusSession radiusSession, Object ctx) throws Exception {

    }

    @Override
    public void onSelectBiometricStateFailed(RadiusSession radiusSession, Object ctx) throws Exception {

    }

    @Override
    public RadiusResponseHandler obtainProxyResponseHandlerForUnknownVendor() {
        return new NullRadiusResponseHandler();
    }

    @Override
    public RadiusSession onWaitingAcceptStateRestartSession(RadiusSession radiusSession,
        UDPRadiusProcessor udpRadiusProcessor, UDPRequestEntry request) throws Exception {
        // Keeps the existing session; a failed flow never restarts it.
        return radiusSession;
    }

    @Override
    public AuthenticationFlow onTOTPStateValidate(RadiusSession radiusSession, Object ctx) throws Exception {
        return this;
    }

    @Override
    public void onTOTPStateFinish(RadiusSession radiusSession, Object ctx) throws Exception {
        // Reuses the password finish path for the reject, the marking and the log, then logs the
        // OTP token through the stage, so the token is logged after the failure line.
        this.onPasswordStateFinish(radiusSession, ctx);
        this.passwordStateStage.logOTPToken();
    }
}
