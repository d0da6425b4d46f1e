/*
 * Masks secret values for display and restores them when saved back. Any non-blank value is shown
 * as one fixed placeholder, and if a submitted value still equals that placeholder,
 * keepEncryptedOrValue returns the stored original instead.
 */
package com.branonor.radius.util;

import org.apache.commons.lang3.StringUtils;

public abstract class EncryptedUtils {

    private static final String ENCRYPTED_VALUE = "************";

    public static String getEncryptedDisplayValue(String realValue) {
        return StringUtils.isBlank(realValue) ? "" : ENCRYPTED_VALUE;
    }

    public static String keepEncryptedOrValue(String value, String originalValue) {
        if (!ENCRYPTED_VALUE.equals(value)) {
            return value;
        } else {
            return originalValue;
        }
    }

    public static boolean equalsEncrypted(String value) {
        return ENCRYPTED_VALUE.equals(value);
    }

    public static String getEncryptedValue() {
        return ENCRYPTED_VALUE;
    }

}
