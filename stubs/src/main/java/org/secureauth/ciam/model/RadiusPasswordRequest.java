// Stand-in for the CIAM client library: body of a RADIUS session step ({"password": ...}).
package org.secureauth.ciam.model;

public class RadiusPasswordRequest {
    private String password;

    public void setPassword(String password) { this.password = password; }
}
