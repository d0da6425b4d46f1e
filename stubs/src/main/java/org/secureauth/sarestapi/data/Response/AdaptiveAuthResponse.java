// Stand-in for the IdP REST client library: the adaptive-authentication reply.
package org.secureauth.sarestapi.data.Response;

public class AdaptiveAuthResponse extends ResponseObject {
    private String redirect_url;

    public AdaptiveAuthResponse() { }

    public String getRedirect_url() { return redirect_url; }
}
