/*
 * Holds lowercase string identifiers, grouped under comments into out-of-band channels,
 * one-time-password types, push variants, biometrics, request statuses, prompts and authentication
 * methods. The class defines no methods and no mutable state, so every member is a compile-time
 * constant.
 */
package com.branonor.radius.core.constants;

/**
 * The list of definitions.
 */
public class Resources {

    //OOB
    public static final String SMS = "sms";
    public static final String SMS_LINK  = "sms_link";
    public static final String CALL = "call";
    public static final String EMAIL = "email";
    public static final String EMAIL_LINK  = "email_link";
    public static final String HELP_DESK = "help_desk";

    //OTP
    public static final String OATH = "oath";
    public static final String PIN = "pin";
    public static final String YUBIKEY = "yubikey";

    //PUSH
    public static final String PUSH = "push";
    /**
     * All three push-accept variants begin with "push_accept", so a prefix test on that string
     * matches each of them.
     */
    public static final String PUSH_ACCEPT = "push_accept";
    public static final String PUSH_ACCEPT_SYMBOL = "push_accept_symbol";
    public static final String PUSH_ACCEPT_BIOMETRIC = "push_accept_biometric";

    //biometrics
    public static final String FINGERPRINT = "fingerprint";
    public static final String FACE = "face";

    //status
    public static final String STATUS_CHALLENGE  = "challenge";
    public static final String STATUS_ACCEPT  = "accept";
    public static final String STATUS_REJECT  = "reject";
    public static final String STATUS_CANCELLED  = "cancelled";

    //authentication prompts
    public static final String CHALLENGE_PASSWORD = "prompt_password";
    /**
     * Only the password, TOTP, OTP and push prompts carry the "prompt_" prefix; the wait and
     * select values below do not, so a prefix test misses them.
     */
    public static final String CHALLENGE_TOTP = "prompt_totp";
    public static final String CHALLENGE_OTP = "prompt_otp";
    public static final String CHALLENGE_PUSH = "prompt_push";
    public static final String WAIT_SYMBOL = "wait_symbol";
    public static final String WAIT_PUSH = "wait_push";
    public static final String CHALLENGE_SELECT_METHOD = "select_method";
    public static final String CHALLENGE_SELECT_IDP = "select_idp";

    //Methods
    public static final String METHOD_PASSWORD = "password";
    public static final String METHOD_OTP = "otp";
    public static final String METHOD_EMAIL_OTP = "email_otp";
    /**
     * The OTP method values differ from the channel values above ("sms_otp" versus "sms"), so a
     * method string never equals its channel string.
     */
    public static final String METHOD_SMS_OTP = "sms_otp";
    public static final String METHOD_VOICE_OTP = "voice_otp";
    public static final String METHOD_TOTP = "totp";
    public static final String METHOD_WEBAUTHN = "webauthn";
    /**
     * Same value as PUSH, so a lookup keyed by these strings cannot tell the push channel from the
     * push method.
     */
    public static final String METHOD_PUSH = "push";
    public static final String METHOD_SYMBOL = "symbol";
    public static final String METHOD_QR_CODE = "qr_code";
}
