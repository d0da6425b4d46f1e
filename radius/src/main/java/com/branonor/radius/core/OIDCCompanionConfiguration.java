/*
 * Mutable OIDC companion settings: a validated host and port that start as localhost and 8099 with
 * the companion enabled. Calling update refreshes these values from a configuration source.
 */
package com.branonor.radius.core;

public class OIDCCompanionConfiguration {

    /**
     * The defaults are compile-time constants, so using them before their declaration is legal and
     * gives the values shown.
     */
    private IPV4Hostname host = new IPV4Hostname(DEFAULT_OIDC_HOST);
    private InetPort port = new InetPort(DEFAULT_OIDC_PORT);
    private boolean enabled = true;
    private static final String DEFAULT_OIDC_HOST = "localhost";
    private static final String DEFAULT_OIDC_PORT = "8099";



    /**
     * A missing or empty oidcHost or oidcPort falls back to its default, and enabled becomes true
     * only for the exact value "true". The host is set before the port, so a bad port throws after
     * the host has changed and leaves enabled as it was.
     */
    public void update(IConfigurationSource configurationSource) throws IllegalArgumentException {
        updateHost(getOrDefault(configurationSource,"oidcHost", DEFAULT_OIDC_HOST));
        updatePort(getOrDefault(configurationSource,"oidcPort",DEFAULT_OIDC_PORT));
        enabled = "true".equals(configurationSource.get("oidc"));
    }

    public void updateHost(String host) {
        this.host = new IPV4Hostname(host);
    }

    public void enable(boolean enable) {
        this.enabled = enable;
    }

    private String getOrDefault(IConfigurationSource configurationSource, String key, String defaultValue) {
        String value = configurationSource.get(key);
        return value != null && !value.isEmpty() ? value : defaultValue;
    }

    public String printHost() {
        return this.host.toString();
    }

    public String printPort() {
        return this.port.toString();
    }

    public void updatePort(String inetPort) {
        this.port = new InetPort(inetPort);
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public String toString() {
        return "OIDCCompanionConfiguration{" +
                "host=" + printHost() +
                ", port=" + printPort() +
                ", enabled=" + isEnabled() +
                '}';
    }
}
