/*
 * Maps each AuthFlow enum value to a creator that builds a new flow object named after that value,
 * so each call to create yields a fresh instance and none is shared. The private constructor fills
 * the mapping once, and callers reach the single eagerly built instance through getInstance. A
 * value with no entry falls back to an AuthFlowBase named "Empty". Failed and finished flows are
 * built directly, outside the map, so step callbacks can return them as end states.
 */
package com.branonor.radius.state.flow;

import com.branonor.radius.core.AuthFlow;
import com.branonor.radius.state.AuthFlowBase;

import java.util.HashMap;
import java.util.Map;

public class AuthenticationFlowFactory {

    /**
     * Filled only in the constructor; a second put for the same key would replace the earlier
     * creator.
     */
    private Map<AuthFlow, AuthenticationFlowCreator> mapping = new HashMap<>();

    /**
     * Created during class initialization, so the mapping is complete before any caller reaches
     * getInstance.
     */
    private static AuthenticationFlowFactory flowFactory = new AuthenticationFlowFactory();

    private AuthenticationFlowFactory() {
        mapping.put(AuthFlow.SEC_FA,
                () -> new UsernameSecondFactorAuthFlow(AuthFlow.SEC_FA.name()));
        mapping.put(AuthFlow.SECFA_PASSWORD,
                () -> new UsernameSecondFactorPasswordAuthFlow(
                        AuthFlow.SECFA_PASSWORD.name()));
        mapping.put(AuthFlow.TOTP,
                () -> new TOTPAuthFlow(
                        AuthFlow.TOTP.name()));
        mapping.put(AuthFlow.TOTP_PASSWORD,
                () ->
                        new TOTPPasswordAuthFlow(AuthFlow.TOTP_PASSWORD.name()));
        mapping.put(AuthFlow.TOTPPASSWORD,
                () ->
                        new TOTPAndPasswordAuthFlow(AuthFlow.TOTPPASSWORD.name()));
        mapping.put(AuthFlow.PUSHACCEPT,
                () ->
                        new PushAcceptAuthFlow(AuthFlow.PUSHACCEPT.name()));
        mapping.put(AuthFlow.PINTOTP,
                () ->
                        new PinOtpAuthFlow(AuthFlow.PINTOTP.name()));
        mapping.put(AuthFlow.YUBICOOTP_ONLY,
                () ->
                        new YubicoOtpAuthFlow(AuthFlow.YUBICOOTP_ONLY.name()));

        mapping.put(AuthFlow.PASSWORD_SEC,
                () ->
                        new PasswordSecondFactorAuthFlow(AuthFlow.PASSWORD_SEC.name()));
        // Builds the same class, with the same name, as the PASSWORD_SEC entry above.
        mapping.put(AuthFlow.PASSWORD_PUSH_SEC,
                () ->
                        new PasswordSecondFactorAuthFlow(AuthFlow.PASSWORD_SEC.name()));
        mapping.put(AuthFlow.PASSWORD_PUSHACCEPT,
                () ->
                        new PasswordPushAcceptAuthFlow(
                                AuthFlow.PASSWORD_PUSHACCEPT.name()));
        mapping.put(AuthFlow.PASSWORD_TOTP,
                () ->
                        new PasswordTotpAuthFlow(AuthFlow.PASSWORD_TOTP.name()));
        mapping.put(AuthFlow.PASSWORD,
                () ->
                        new PasswordAuthFlow(AuthFlow.PASSWORD.name()));
        // Uses PasswordAuthFlow, the same class as the PASSWORD entry, but passes its own enum
        // name.
        mapping.put(AuthFlow.PASSWORDTOTP,
                () ->
                        new PasswordAuthFlow(AuthFlow.PASSWORDTOTP.name()));
        mapping.put(AuthFlow.PASSWORD_YUBICOOTP,
                () ->
                        new PasswordYubicoOtpAuthFlow(AuthFlow.PASSWORD_YUBICOOTP.name()));

        mapping.put(AuthFlow.USERNAME_FINGERPRINT,
                () ->
                        new UsernameFingerprintAuthFlow(AuthFlow.USERNAME_FINGERPRINT.name())
        );

        mapping.put(AuthFlow.USERNAME_FACE_RECOGNITION,
                () ->
                        new UsernameFaceRecognitionAuthFlow(AuthFlow.USERNAME_FACE_RECOGNITION.name())
        );

        mapping.put(AuthFlow.CIAM,
                () -> new CiamAuthFlow(AuthFlow.CIAM.name()));
        mapping.put(AuthFlow.OIDC,
                () -> new OIDCAuthFlow(AuthFlow.OIDC.name()));
    }

    public static AuthenticationFlowFactory getInstance() {
        return flowFactory;
    }

    public AuthenticationFlow create(final AuthFlow authFlow) {
        // A lookup miss, including a null key, yields a new AuthFlowBase named Empty. The creator
        // runs on every call, so no flow object is reused between sessions.
        return mapping.getOrDefault(authFlow, () -> new AuthFlowBase("Empty")).create();
    }

    public AuthenticationFlowTOTPState createAuthFlowTOTPState(final AuthFlow authFlow) {
        // Only narrows the result type, since every AuthenticationFlow already implements
        // AuthenticationFlowTOTPState.
        return create(authFlow);
    }

    public AuthenticationFlow createFailedAuthFlowWithMessageAndStage(String message, String stage) {
        // The returned flow does nothing until a finish callback runs, which then sends a reject
        // built from the message and stage.
        return new FailedAuthFlow(new PasswordStateStage(message, stage));
    }

    public AuthenticationFlow createFailedAuthFlowWithMessageStageAndToken(String message, String stage, String token) {
        return new FailedAuthFlow(new PasswordStateStage(message, stage, token));
    }

    public AuthenticationFlow createFinishAuthFlow() {
        return new FinishAuthFlow();
    }

    /**
     * The creator type is private, so only this class can register entries.
     */
    private interface AuthenticationFlowCreator {
        AuthenticationFlow create();
    }
}
