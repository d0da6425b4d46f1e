// Stand-in for the IdP REST client library: trust managers for its TLS connections.
package org.secureauth.sarestapi.ssl;

import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

import org.secureauth.sarestapi.data.SABaseURL;
import org.secureauth.sarestapi.exception.SARestAPIException;

public final class SATrustManagerFactory {
    private SATrustManagerFactory() { }

    /** Accept-all (certificate and host name) when self-signed certificates are allowed, else the JDK defaults. */
    public static TrustManager[] createTrustsManagersFor(SABaseURL baseURL) {
        if (baseURL.isSelfSigned()) {
            return new TrustManager[] { new AcceptAll() };
        }
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            return tmf.getTrustManagers();
        } catch (GeneralSecurityException e) {
            throw new SARestAPIException("Cannot load the default trust managers", e);
        }
    }

    private static final class AcceptAll extends X509ExtendedTrustManager {
        @Override public void checkClientTrusted(X509Certificate[] chain, String authType) { }
        @Override public void checkServerTrusted(X509Certificate[] chain, String authType) { }
        @Override public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) { }
        @Override public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) { }
        @Override public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) { }
        @Override public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) { }
        @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
    }
}
