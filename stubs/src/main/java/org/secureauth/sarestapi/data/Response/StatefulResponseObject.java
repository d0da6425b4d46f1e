// Stand-in for the IdP REST client library: a push/link reply plus the session-affinity cookie from its Set-Cookie.
package org.secureauth.sarestapi.data.Response;

import jakarta.ws.rs.core.Cookie;

public class StatefulResponseObject extends ResponseObject {
    private transient Cookie sessionAffinityCookie;

    public Cookie getSessionAffinityCookie() { return sessionAffinityCookie; }
    public void setSessionAffinityCookie(Cookie sessionAffinityCookie) { this.sessionAffinityCookie = sessionAffinityCookie; }
}
