/*
 * Wraps a trimmed host string and can return it without a leading scheme or a trailing slash.
 */
package com.branonor.radius.core;

/**
 * Holds a host name or address; an empty host is kept as null.
 */
public class IPV4Hostname {

    private String host;

    public IPV4Hostname(String host) throws IllegalArgumentException {
        host = host.trim();
        if (!host.isEmpty()) {
            this.host = host;
        }
    }

    @Override
    public String toString() {
        return this.host;
    }

    public String printHostRemovingProtocol() {
        String address = this.host;
        if (address.endsWith("/")) {
            address = address.substring(0, address.length() - 1);
        }
        if (address.contains(":/")) {
            address = address.substring(address.lastIndexOf('/') + 1);
        }
        return address;
    }

}
