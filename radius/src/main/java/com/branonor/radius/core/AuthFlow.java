/*
 * Lists the authentication flows, each with a display label returned by getName. Two public arrays
 * group them: flows offered in the user interface and flows in the redirect group.
 */
package com.branonor.radius.core;

public enum AuthFlow {

    PASSWORD_SEC("Password | Second Factor"),
    PASSWORD_PUSHACCEPT("Password & Mobile Login Request"),
    PASSWORD("Password only"),
    TOTP("One-Time Passcode (TOTP/HOTP) only"),
    TOTPPASSWORD("One-Time Passcode/Password"),
    PASSWORD_TOTP("Password | One-Time Passcode (TOTP/HOTP)"),
    TOTP_PASSWORD("One-Time Passcode (TOTP/HOTP) | Password"),
    SEC_FA("Username | Second Factor"),
    SECFA_PASSWORD("Username | Second Factor | Password"),
    PUSHACCEPT("Mobile Login Request"),
    PINTOTP("PIN+OTP"),
    PASSWORDTOTP("Password & One-Time Passcode (TOTP/HOTP)"),
    YUBICOOTP_ONLY("Yubico OTP only"),
    PASSWORD_YUBICOOTP("Password | Yubico OTP"),
    USERNAME_FINGERPRINT("Username | Fingerprint"),
    USERNAME_FACE_RECOGNITION("Username | Face Recognition"),
    CIAM("CIAM Authentication"),
    OIDC("OIDC Authentication");

    /**
     * getName returns this label, while the built-in name() still returns the constant such as
     * PASSWORD_SEC.
     */
    private final String name;

    /**
     * Both hold null and are not among values(), so code comparing a flow to them never matches.
     */
    public static final AuthFlow PASSWORD_PUSH_SEC = null;
    public static final AuthFlow PASSWORD_SEC_PLAIN = null;

    /**
     * Holds 17 of the 18 constants in declaration order, leaving out PUSHACCEPT.
     */
    public static final AuthFlow[] ALL_UI_FLOWS = {
        PASSWORD_SEC, PASSWORD_PUSHACCEPT, PASSWORD, TOTP, TOTPPASSWORD,
        PASSWORD_TOTP, TOTP_PASSWORD, SEC_FA, SECFA_PASSWORD, PINTOTP, 
        PASSWORDTOTP, YUBICOOTP_ONLY, PASSWORD_YUBICOOTP, USERNAME_FINGERPRINT,
        USERNAME_FACE_RECOGNITION, CIAM, OIDC
    };

    public static final AuthFlow[] REDIRECT_FLOWS = {
        TOTP, PINTOTP, PASSWORD, YUBICOOTP_ONLY
    };

    AuthFlow(String name) {
            this.name = name;
    }

    public String getName() {
            return name;
    }
}
