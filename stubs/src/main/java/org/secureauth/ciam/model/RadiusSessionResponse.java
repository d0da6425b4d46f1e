// Stand-in for the CIAM client library: the state of a RADIUS session, returned by every RadiusApi call.
package org.secureauth.ciam.model;

import java.util.Map;

public class RadiusSessionResponse {
    private String sessionId;
    private String state;
    /** "accept", "reject", "cancelled" or "challenge". */
    private String status;
    private String message;
    private RadiusChallenge challenge;
    private RadiusUser user;
    private Map<String, Object> radiusAttributes;

    public String getSessionId() { return sessionId; }
    public String getState() { return state; }
    public String getStatus() { return status; }
    public String getMessage() { return message; }
    public RadiusChallenge getChallenge() { return challenge; }
    public RadiusUser getUser() { return user; }
    public Map<String, Object> getRadiusAttributes() { return radiusAttributes; }
}
