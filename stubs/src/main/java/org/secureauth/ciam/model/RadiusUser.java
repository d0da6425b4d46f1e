// Stand-in for the CIAM client library: the session's user. Callers copy every declared field by reflection,
// so it holds plain private instance fields only.
package org.secureauth.ciam.model;

public class RadiusUser {
    private String identifier;
    private String email;
    private String phone;
    private String name;

    public String getIdentifier() { return identifier; }
}
