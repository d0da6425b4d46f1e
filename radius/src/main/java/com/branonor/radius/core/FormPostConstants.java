/*
 * Field keys for form post authentication and the fixed result messages of the username, password
 * and OTP checks.
 */
package com.branonor.radius.core;

/**
 * An interface for constants to avoid errors in the form post authentication
 * approach.
 */
public interface FormPostConstants {
    public final static String KEY_USERNAME = "username";
    public final static String KEY_PASSWORD = "password";
    public final static String KEY_OTP = "otp";
    public final static String KEY_IS_OTP_USER_ONLY = "isotpanduseronly";
    public final static String KEY_CLIENT_NAME = "clientname";

    public static final String PWD_PASS_MSG = "username and password pass";
    public static final String USER_FAIL_MSG = "username fail";
    public static final String PWD_FAIL_MSG = "password fail";
    /**
     * The double space after pass is part of both OTP values, so any text matched against them
     * must keep it.
     */
    public static final String OTP_FAIL_MSG = "UserName pass  OTP fail";
    public static final String OTP_PASS_MSG = "UserName pass  OTP pass";
}
