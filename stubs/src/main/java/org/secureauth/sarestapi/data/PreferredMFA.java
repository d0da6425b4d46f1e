// Stand-in for the IdP REST client library: the user's preferred second factor, as read from the v3 factors reply.
package org.secureauth.sarestapi.data;

public class PreferredMFA {
    private String factorId;
    private String type;
    private String biometricType;

    public String getFactorId() { return factorId; }
    public String getType() { return type; }
    public String getBiometricType() { return biometricType; }
}
