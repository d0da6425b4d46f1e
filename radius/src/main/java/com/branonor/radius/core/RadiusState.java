/*
 * Base type for the steps of a RADIUS authentication flow. Each concrete step implements
 * toNextState to consume input for a session, and the shared restart handling abandons a session.
 * The class also holds the prompt and option texts shown to users as constants. Each text is
 * looked up once from ServerConfig by a fixed code when the class is loaded, so subclasses and the
 * facade share one copy of every text.
 */
package com.branonor.radius.core;

public abstract class RadiusState
{

    /**
     * Advances the session by one step using the given input. The facade's PEAP callback passes a
     * UDPRadiusProcessor wrapping the decoded client reply here and turns any exception thrown
     * into a failure status.
     */
    public abstract void toNextState(RadiusSession session, Object object) throws Exception;

    /**
     * Invalidates the given session and writes an audit entry that it was abandoned.
     *
     * @return always null
     * @throws Exception
     */
    public RadiusSession onRestartSession(RadiusSession radiusSession, UDPRadiusProcessor udpRadiusProcessor, UDPRequestEntry udpRequestEntryOld) throws Exception
    {
        // Invalidation comes before the audit entry, so the session is already unusable when the
        // entry is written. User and extra info are still read from it afterwards.
        radiusSession.invalidate();
        Application.auditLog("Abandoned previous session for user: " + radiusSession.getUser() + "; " + radiusSession.getAdditionalLogInfo());
        // A null result means no session carries over; subclasses that override this method may
        // return a different session.
        return null;
    }


    /**
     * These texts are resolved during class initialization, in declaration order, so ServerConfig
     * must already be configured when RadiusState is first used. Configuration changes made later
     * are not seen by these constants.
     */
    public static final String PASSWORD_CHALLENGE = getUiText("PASSWORD_CHALLENGE");

    public static final String OTP_CHALLENGE = getUiText("OTP_CHALLENGE");

    public static final String OTP_CHALLENGE_ONLY = getUiText("OTP_CHALLENGE_ONLY");

    public static final String PIN_CHALLENGE = getUiText("PIN_CHALLENGE");
    public static final String PIN_CHALLENGE_ONLY = getUiText("PIN_CHALLENGE_ONLY");

    protected static final String ACCESS_DENIED = getUiText("ACCESS_DENIED");

    public static final String OTP_FAILED = getUiText("OTP_FAILED");
    protected static final String OTP_LENGTH_ONE = getUiText("OTP_LENGTH_ONE");
    
    protected static final String SYMBOL_CHALLENGE = getUiText("SYMBOL_CHALLENGE");

    protected static final String SYMBOL_CHALLENGE_OPTION = getUiText("SYMBOL_CHALLENGE_OPTION");

    public static final String NO_SECOND_FACTOR = getUiText("NO_SECOND_FACTOR");

    public static final String OPTION_PHONE = getUiText("OPTION_PHONE");

    public static final String OPTION_HELP_DESK = getUiText("OPTION_HELP_DESK");

    public static final String OPTION_SMS = getUiText("OPTION_SMS");

    public static final String OPTION_SMS_LINK = getUiText("OPTION_SMS_LINK");

    public static final String OPTION_P2A = getUiText("OPTION_P2A");

    public static final String OPTION_PC = getUiText("OPTION_PC");

    public static final String OPTION_TOTP = getUiText("OPTION_TOTP");

    public static final String OPTION_PIN = getUiText("OPTION_PIN");

    public static final String OPTION_EMAIL = getUiText("OPTION_EMAIL");

    public static final String OPTION_EMAIL_LINK = getUiText("OPTION_EMAIL_LINK");

    public static final String OPTION_YUBICO_OTP = getUiText("OPTION_YUBICOOTP");

    public static final String OPTION_BIOMETRIC_FINGERPRINT = getUiText("OPTION_BIOMETRIC_FINGERPRINT");

    public static final String OPTION_BIOMETRIC_FACE = getUiText("OPTION_BIOMETRIC_FACE");

    public static final String OPTION_PUSH_SYMBOL = getUiText("OPTION_PUSH_SYMBOL");

    public static final String TOTP_OR = getUiText("TOTP_OR");

    public static final String TOTP_ERROR_REALM = getUiText("TOTP_ERROR_REALM");

    public static final String INVALID_FORMAT_T_P = getUiText("INVALID_FORMAT_T_P");

    public static final String PUSH_ERROR_REALM = getUiText("PUSH_ERROR_REALM");

    public static final String PUSH_ERROR_FACE_RECOGNITION_REALM = getUiText("PUSH_ERROR_FACE_RECOGNITION_REALM");

    public static final String PUSH_ERROR_FINGERPRINT_REALM = getUiText("PUSH_ERROR_FINGERPRINT_REALM");

    public static final String TOTP_CHALLENGE = getUiText("TOTP_CHALLENGE");

    protected static final String SUB_OPT_PHONE = getUiText("SUB_OPT_PHONE");

    protected static final String SUB_OPT_EMAIL = getUiText("SUB_OPT_EMAIL");

    protected static final String SUB_OPT_HELP_DESK = getUiText("SUB_OPT_HELP_DESK");

    protected static final String SUB_OPT_DEVICE = getUiText("SUB_OPT_DEVICE");

    protected static final String SUB_OPT_TOTP = getUiText("SUB_OPT_TOTP");

    protected static final String SUB_OPT_RETURN = getUiText("SUB_OPT_RETURN");

    protected static final String ACCESS_GRANTED = getUiText("ACCESS_GRANTED");

    public static final String YUBICOOTP_CHALLENGE = getUiText("YUBICOOTP_CHALLENGE");

    public static final String CANCEL_OVER = getUiText("CANCEL_OVER");

    public static final String DISCARD_PUSH_TO_ACCEPT = getUiText("DISCARD_PUSH_TO_ACCEPT");

    /**
     * Single lookup point for every constant above. The code passed is the constant's name, except
     * for OPTION_YUBICO_OTP, whose code has no underscore between YUBICO and OTP.
     */
    private static String getUiText(String code)
    {
        return ServerConfig.getInstance().getUiText(code);
    }
}
