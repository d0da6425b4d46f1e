// Stand-in for the IdP REST client library: the user's second factors (and, from v3, the preferred one).
package org.secureauth.sarestapi.data.Response;

import java.util.ArrayList;

import org.secureauth.sarestapi.data.Factors;
import org.secureauth.sarestapi.data.PreferredMFA;

public class FactorsResponse extends BaseResponse {
    private ArrayList<Factors> factors;
    private PreferredMFA preferredMfa;

    /** Never null. */
    public ArrayList<Factors> getFactors() {
        if (factors == null) {
            factors = new ArrayList<>();
        }
        return factors;
    }

    public PreferredMFA getPreferredMfa() { return preferredMfa; }
}
