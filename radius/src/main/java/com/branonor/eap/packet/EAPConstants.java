package com.branonor.eap.packet;

/**
 * EAP codes and types (RFC 3748) and the Microsoft headers used by PEAP.
 */
public final class EAPConstants {
    public static final byte EAP_CODE_REQUEST = 1;
    public static final byte EAP_CODE_RESPONSE = 2;
    public static final byte EAP_CODE_SUCCESS = 3;
    public static final byte EAP_CODE_FAILURE = 4;

    public static final byte EAP_TYPE_IDENTITY = 1;
    public static final byte EAP_TYPE_NAK = 3;
    public static final byte EAP_TYPE_EAPTLS = 13;
    public static final byte EAP_TYPE_PEAP = 25;
    public static final byte EAP_TYPE_TLV = 33;

    // Microsoft vendor id 311
    public static final byte[] MS_VENDOR_HDR = {0x00, 0x00, 0x01, 0x37};
    // PEAP Result TLV, mandatory bit set
    public static final byte[] MS_RESULT_HEADER = {(byte) 0x80, 0x03};

    private EAPConstants() {
    }
}
