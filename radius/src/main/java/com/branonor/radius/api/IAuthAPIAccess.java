/*
 * Defines the operations the RADIUS side calls on an identity backend. These cover password and
 * OATH checks, listing and delivering second factors, out-of-band and push approval, adaptive
 * auth, user properties, PIN, OTP and Yubico checks, password change, throttling and result
 * notification. challengeWith picks between two accessors. Both shown implementations answer these
 * calls with error messages, empty values or exceptions rather than remote work.
 */
package com.branonor.radius.api;

import java.util.Map;

import jakarta.ws.rs.core.Cookie;

import org.secureauth.sarestapi.data.Response.AdaptiveAuthResponse;

public interface IAuthAPIAccess {
    /**
     * A failed check is signalled by throwing; there is no return value to inspect.
     */
    void validateUserPassword(ValidateUserPasswordRequest request) throws Exception;
    /**
     * Returns text, and the shown implementations return their error message here instead of
     * throwing.
     */
    String validateUserOath(String userid, String oath, String factorId);

    /**
     * May throw any checked exception, while the shown implementations return an empty factor list
     * instead.
     */
    FactorsResponse getSecondFactors(String userId) throws Exception;
    void performOutOfBandAuth(String userId, String factorId, String endUserIp) throws IdPAPIException;
    void performOutOfBandAuthLink(String userId, String factorId, String type) throws IdPAPIException;
    FactorsResponse getSymbolPushToAccept(String userId, String factorId, String endUserIP) throws IdPAPIException;
    /**
     * The overload below adds a session affinity cookie, such as the one ISessionContext stores.
     */
    boolean isValidSymbolPushToAccept(String userId, String refId) throws IdPAPIException;
    boolean isValidSymbolPushToAccept(String userId, String refId, Cookie sessionAffinityCookie) throws IdPAPIException;
    void performOutOfBandBiometricAuth(String biometricType, String userId, String factorId, String endUserIP) throws Exception;

    String sendSMS(String userId, String factorId);

    String sendSMSLink(String userId, String factorId);

    String makePhoneCall(String userId, String factorId);

    String sendHelpDesk(String userId, String factorId);

    String sendEmail(String userId, String factorId);

    String sendEmailLink(String userId, String factorId);

    String sendPushOTP(String userId, String factorId);

    /*
     * For AdaptiveAuth Methods
     */
    AdaptiveAuthResponse queryAdaptiveAuth(String user, String ip);

    void swapRealm(String realm);

    String updateAccessHistory(String user, String ip);

    /**
     * The shown implementations return a new empty map rather than throwing IdPAPIException.
     */
    Map<String, Object> getUserProperties(String user) throws IdPAPIException;

    boolean validateUserPin(String user, String pin);

    void updateUserProperties(String userId, Map<String, String> properties);

    boolean verifyOtp(String user, String otp);

    void validateUserYubicoOTPToken(String userId, String token) throws Exception;

    void changePassword(String userId, String oldPassword, String newPassword) throws Exception;

    /**
     * Chooses which accessor handles the challenge. Each implementation keeps itself only when
     * the argument has the same class.
     */
    IAuthAPIAccess challengeWith(IAuthAPIAccess apiAccess);

    boolean resetUserThrottle(String user);
    /**
     * NullAuthApiAccess and CIAMAuthApiAccess return 0 here and false from resetUserThrottle.
     */
    int getThrottle(String user);

    void notifyAuthenticationResult(String userId, String result, String mfa);
}
