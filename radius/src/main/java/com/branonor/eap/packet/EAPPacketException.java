/*
 * Checked exception with only a message; EAPSession's packet-building methods declare it.
 */
package com.branonor.eap.packet;

public class EAPPacketException extends Exception {
    private static final long serialVersionUID = 1L;

    public EAPPacketException(String message) {
        super(message);
    }
}
