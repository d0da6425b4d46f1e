// Stand-in for the IdP REST client library: one second factor of a user, as read from the factors reply.
package org.secureauth.sarestapi.data;

import java.util.ArrayList;

public class Factors {
    private String type;
    private String id;
    private String value;
    private ArrayList<String> capabilities;
    private ArrayList<String> biometricTypes;

    public String getType() { return type; }
    public String getId() { return id; }
    public String getValue() { return value; }
    /** null when the reply has no "capabilities" (callers tell null from empty). */
    public ArrayList<String> getCapabilities() { return capabilities; }
    public ArrayList<String> getBiometricTypes() { return biometricTypes; }
}
