// Stand-in for the IdP REST client library: the user's throttle (failed attempts) counter.
package org.secureauth.sarestapi.data.Response;

public class ThrottleResponse extends BaseResponse {
    private String count;

    public String getCount() { return count; }
}
