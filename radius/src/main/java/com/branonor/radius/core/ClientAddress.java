/*
 * Takes the source IP from the socket and the NAS-IP-Address attribute, asks RadiusClientManager
 * for a client matching either, and lets that client choose the address; without a match the
 * source IP is used.
 */
package com.branonor.radius.core;

import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tinyradius.packet.AccessRequest;

/**
 * Resolves the effective client (NAS) address of a request from its NAS-IP-Address
 * and source address, using the matching configured client if there is one.
 */
public final class ClientAddress {

    private static final Logger LOGGER = LoggerFactory.getLogger(ClientAddress.class);

    private ClientAddress() {
    }

    /**
     * Returns null when there is no socket address and no matching client.
     */
    public static String resolve(AccessRequest accessRequest, InetSocketAddress clientSocketAddress) {
        String sourceIp = clientSocketAddress != null && clientSocketAddress.getAddress() != null
                ? clientSocketAddress.getAddress().getHostAddress()
                : null;
        String nasIp = attributeValue(accessRequest, "NAS-IP-Address");
        RadiusClient client = RadiusClientManager.getInstance().getClient(nasIp, sourceIp);
        String resolved = client == null ? sourceIp : client.resolveClientAddress(nasIp, sourceIp);
        // The check avoids building the message when debug logging is off.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Client address resolved to " + resolved
                    + " (NAS-IP=" + nasIp + ", source=" + sourceIp
                    + ", configured client " + (client == null ? "none" : "found") + ").");
        }
        return resolved;
    }

    /**
     * A runtime exception while reading the attribute counts as the attribute being absent, so
     * resolution falls back instead of failing.
     */
    private static String attributeValue(AccessRequest accessRequest, String name) {
        try {
            return accessRequest == null ? null : accessRequest.getAttributeValue(name);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
