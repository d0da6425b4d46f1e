// Stand-in for the CIAM client library: body of a RADIUS session step ({"methodId": ...}).
package org.secureauth.ciam.model;

public class RadiusSelectMethodRequest {
    private String methodId;

    public void setMethodId(String methodId) { this.methodId = methodId; }
}
