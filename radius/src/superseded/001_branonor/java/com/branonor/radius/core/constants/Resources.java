/*
 * String identifiers shared across the server: the biometric push types, the status values a
 * request can end in, the names of challenge prompts and wait states, and the names of the
 * supported authentication methods. Each constant is a lowercase token, so matching against
 * incoming values is exact and case-sensitive under String.equals.
 */
package com.branonor.radius.core.constants;

public class Resources {
    public static final String PUSH_ACCEPT_BIOMETRIC = "push_accept_biometric";

    public static final String FINGERPRINT = "fingerprint";

    public static final String FACE = "face";

    /**
     * Status of a request: still challenged, accepted, rejected or cancelled.
     */
    public static final String STATUS_CHALLENGE = "challenge";
    public static final String STATUS_ACCEPT = "accept";
    public static final String STATUS_REJECT = "reject";
    public static final String STATUS_CANCELLED = "cancelled";

    /**
     * Prompt and wait-state names; the select entries are for choosing a method or an identity
     * provider.
     */
    public static final String CHALLENGE_PASSWORD = "prompt_password";
    public static final String CHALLENGE_TOTP = "prompt_totp";
    public static final String CHALLENGE_OTP = "prompt_otp";
    public static final String CHALLENGE_PUSH = "prompt_push";
    public static final String WAIT_SYMBOL = "wait_symbol";
    public static final String WAIT_PUSH = "wait_push";
    public static final String CHALLENGE_SELECT_METHOD = "select_method";
    public static final String CHALLENGE_SELECT_IDP = "select_idp";

    /**
     * Authentication method names.
     */
    public static final String METHOD_PASSWORD = "password";
    public static final String METHOD_OTP = "otp";
    public static final String METHOD_EMAIL_OTP = "email_otp";
    public static final String METHOD_SMS_OTP = "sms_otp";
    public static final String METHOD_VOICE_OTP = "voice_otp";
    public static final String METHOD_TOTP = "totp";
    public static final String METHOD_WEBAUTHN = "webauthn";
    public static final String METHOD_PUSH = "push";
    public static final String METHOD_SYMBOL = "symbol";
    public static final String METHOD_QR_CODE = "qr_code";
}
