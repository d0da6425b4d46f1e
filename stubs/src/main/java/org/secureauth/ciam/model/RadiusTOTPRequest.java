// Stand-in for the CIAM client library: body of a RADIUS session step ({"code": ...}).
package org.secureauth.ciam.model;

public class RadiusTOTPRequest {
    private String code;

    public void setCode(String code) { this.code = code; }
}
