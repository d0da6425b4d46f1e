// Stand-in for the CIAM client library: body of "create RADIUS session" (fluent setters).
package org.secureauth.ciam.model;

public class RadiusCreateSessionRequest {
    private String clientIp;
    private String identifier;
    private String nasIp;
    private String protocol;

    public RadiusCreateSessionRequest clientIp(String clientIp) { this.clientIp = clientIp; return this; }
    public RadiusCreateSessionRequest identifier(String identifier) { this.identifier = identifier; return this; }
    public RadiusCreateSessionRequest nasIp(String nasIp) { this.nasIp = nasIp; return this; }
    public RadiusCreateSessionRequest protocol(String protocol) { this.protocol = protocol; return this; }
}
