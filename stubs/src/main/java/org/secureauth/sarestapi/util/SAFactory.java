// Stand-in for the IdP REST client library: builds the SAAccess for one IdP realm.
package org.secureauth.sarestapi.util;

import org.secureauth.sarestapi.SAAccess;
import org.secureauth.sarestapi.data.SABaseURL;

public final class SAFactory {
    private SAFactory() { }

    public static SAAccess newOf(String host, String port, boolean ssl, boolean selfSigned, String realm,
                                 String appId, String appKey, String transactionId, int timeoutMillis) {
        return new SAAccess(new SABaseURL(host, port, ssl, selfSigned), realm, appId, appKey, transactionId, timeoutMillis);
    }
}
