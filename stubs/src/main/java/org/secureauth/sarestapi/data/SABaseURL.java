// Stand-in for the IdP REST client library: where the IdP listens and how its TLS certificate is trusted.
package org.secureauth.sarestapi.data;

public class SABaseURL {
    private final String host;
    private final String port;
    private final boolean useSSL;
    private final boolean selfSigned;

    public SABaseURL(String host, String port, boolean useSSL, boolean selfSigned) {
        this.host = host;
        this.port = port;
        this.useSSL = useSSL;
        this.selfSigned = selfSigned;
    }

    public String getHost() { return host; }
    public String getPort() { return port; }
    public boolean isUseSSL() { return useSSL; }
    public boolean isSelfSigned() { return selfSigned; }

    /** scheme://host[:port], without a trailing slash. */
    public String getApplianceURL() {
        String p = port == null || port.isBlank() ? "" : ":" + port.trim();
        return (useSSL ? "https" : "http") + "://" + host + p;
    }
}
