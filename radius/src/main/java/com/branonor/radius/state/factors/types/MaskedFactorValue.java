/*
 * Hides most of a phone number or email address before it is shown as the place a code is sent.
 */
package com.branonor.radius.state.factors.types;

import java.util.regex.Pattern;

public class MaskedFactorValue {
    private static final Pattern PHONE_NUMBER = Pattern.compile("^[0-9-+\\s]*$");

    private final String value;

    private MaskedFactorValue(String value) {
        this.value = value;
    }

    public static MaskedFactorValue of(String value) {
        return new MaskedFactorValue(value);
    }

    public String asDeliveryTarget() {
        return " to: " + masked();
    }

    /**
     * A value containing both '@' and '.' is masked as an email. A value of only digits, '-', '+'
     * and spaces keeps its last four characters, so "+1 555 0100" becomes "***0100". Anything else
     * is returned unchanged.
     */
    private String masked() {
        int at = value.indexOf('@');
        int lastDot = value.lastIndexOf('.');

        if (at == -1 || lastDot == -1) {
            if (PHONE_NUMBER.matcher(value).matches())
                return "***" + value.substring(value.length() - 4);

            return value;
        }

        return maskedEmail(at, lastDot);
    }

    private String maskedEmail(int at, int lastDot) {
        return value.charAt(0) + "*" +
                value.charAt(at - 1) + "@" +
                value.charAt(at + 1) + "*" +
                value.substring(lastDot - 1);
    }
}
