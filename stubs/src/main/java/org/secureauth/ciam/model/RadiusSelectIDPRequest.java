// Stand-in for the CIAM client library: body of a RADIUS session step ({"idpId": ...}).
package org.secureauth.ciam.model;

public class RadiusSelectIDPRequest {
    private String idpId;

    public void setIdpId(String idpId) { this.idpId = idpId; }
}
