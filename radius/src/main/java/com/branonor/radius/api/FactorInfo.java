/*
 * Immutable holder for one factor's type, id, value, capability list and biometric type list. The
 * no-argument constructor gives the empty form: three empty strings and two new empty lists, not
 * nulls. The lists are stored and returned by reference, so whoever holds one can still change its
 * contents.
 */
package com.branonor.radius.api;

import java.util.ArrayList;
import java.util.List;

/**
 * A second factor of a user, as the back-end lists it. Empty when no factor applies.
 */
public class FactorInfo {
    private final String type;
    private final String id;
    private final String value;
    private final List<String> capabilities;
    private final List<String> biometricTypes;

    public FactorInfo() {
        this("", "", "", new ArrayList<>(), new ArrayList<>());
    }

    public FactorInfo(String type, String id, String value, List<String> capabilities, List<String> biometricTypes) {
        this.type = type;
        this.id = id;
        this.value = value;
        this.capabilities = capabilities;
        this.biometricTypes = biometricTypes;
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    public List<String> getCapabilities() {
        return capabilities;
    }

    public List<String> getBiometricTypes() {
        return biometricTypes;
    }
}
