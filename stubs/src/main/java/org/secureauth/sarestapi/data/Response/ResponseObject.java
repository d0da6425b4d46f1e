// Stand-in for the IdP REST client library: a reply that may carry an OTP, a reference id and a symbol.
package org.secureauth.sarestapi.data.Response;

public class ResponseObject extends BaseResponse {
    private int otp;
    private String reference_id;
    private String symbol;

    /** The code sent to the user; 0 when none. */
    public int getOtp() { return otp; }
    public String getReference_id() { return reference_id; }
    public String getSymbol() { return symbol; }
}
