package com.branonor.eap.packet;

import java.nio.ByteBuffer;

/**
 * The {@code EAPPacket} is a helper class for the EAP packet structure
 * representation. It also builds the type specific payloads and renders the packet.
 */

public class EAPPacket {
    private byte id;
    private byte code;
    private byte type;
    private byte[] data;
    private boolean skipLength;

    /**
     * @param code       EAP code, one of the the EAP codes
     * @param id         EAP identifier [0..255]
     * @param eapType    EAP type, one of the EAP types
     * @param data       data passed to the constructor
     * @param length     length as the byte[] typically would have
     * @param start      flag if the EAP S flag should be set
     * @param more       flag if the EAP M flag should be set
     * @param skipLength flag for SSL/TLS messages, if the length needs to be added to the message
     * @throws EAPPacketException if the NAK data is invalid
     */
    public EAPPacket(byte code, byte id, byte eapType, byte[] data, int length, boolean start, boolean more, boolean skipLength) throws EAPPacketException {
        setCode(code);
        setId(id);
        setType(eapType);
        setData(data);
        this.skipLength = skipLength;

        switch (eapType) {
            case EAPConstants.EAP_TYPE_NAK:
                addNak(data);
                break;
            case EAPConstants.EAP_TYPE_EAPTLS:
            case EAPConstants.EAP_TYPE_PEAP:
                addPeap(data, length, start, more, skipLength);
                break;
            case EAPConstants.EAP_TYPE_TLV:
                addTlv(data[0] == 1);
                break;
            default:
                break;
        }
    }

    public EAPPacket(byte code, byte id, byte eapType, byte[] data) throws EAPPacketException {
        this(code, id, eapType, data, data.length, false, false, false);
    }

    public byte getId() {
        return id;
    }

    public void setId(byte id) {
        this.id = id;
    }

    public byte getCode() {
        return code;
    }

    public void setCode(byte code) {
        this.code = code;
    }

    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    /**
     * Method generates the NAK packetData for the given type.
     *
     * @param nakData byte representation of the NAK type as it would be put in
     *                the NAK packetData
     * @throws EAPPacketException if the NAK data is null or longer than one byte
     */
    private void addNak(byte[] nakData) throws EAPPacketException {
        if (nakData == null || nakData.length > 1)
            throw new EAPPacketException("Invalid NAK type.");
        setData(nakData);
    }

    /**
     * Implements the PEAP layer processing: adds the PEAP specific flags and length (if needed).
     *
     * @param data       data passed to the constructor
     * @param length     length as the byte[] typically would have
     * @param start      flag if the EAP S flag should be set
     * @param more       flag if the EAP M flag should be set
     * @param skipLength flag for SSL/TLS messages, if the length needs to be added to the message
     */
    private void addPeap(byte[] data, int length, boolean start, boolean more, boolean skipLength) {
        final int TLS_LENGTH_FIELD = 4; // Length of total TLS record
        byte flags = 0;
        final boolean writeLength = length > 0 && !skipLength;

        if (start)
            flags |= 0b00100000;

        if (writeLength)
            flags |= 0x80;

        if (more)
            flags |= 0b01000000;

        // Generate PEAP layer packet
        ByteBuffer bb = ByteBuffer.allocate(1 + (writeLength ? TLS_LENGTH_FIELD : 0) + data.length);
        bb.put(flags);

        if (writeLength)
            bb.put(ByteBuffer.allocate(TLS_LENGTH_FIELD).putInt(length).array());

        bb.put(data);
        setData(bb.array());
    }

    /**
     * Create TLV message with result set accordingly to success.
     *
     * @param tlvStatus - true if result should be success, false for failure
     */
    private void addTlv(boolean tlvStatus) {
        final int TLV_MSG_LENGTH = 6;
        ByteBuffer bb = ByteBuffer.allocate(TLV_MSG_LENGTH);
        byte tlv = (byte) (tlvStatus ? 1 : 2); // 1 = success, 2 = failure

        bb.put((byte) 0x80);
        bb.put((byte) 0x03);
        bb.put((byte) 0x0);
        bb.put((byte) 0x2);

        bb.put((byte) 0x0);
        bb.put(tlv);

        setData(bb.array());
    }

    /**
     * This function takes the EAPPacket field values and generates the byte[]
     * representation that can be sent over network.
     *
     * @return byte[] with all EAPPacket fields
     */
    public byte[] render() {
        final int EAP_HDR_LENGTH = 5;
        final int PLAIN_MSG_HDR_LENGTH = 4;

        int msgLength;
        ByteBuffer bb = ByteBuffer.allocate(4);
        if (type == 0)
            msgLength = PLAIN_MSG_HDR_LENGTH;
        else
            msgLength = EAP_HDR_LENGTH + this.getData().length;
        bb.putInt(msgLength);

        byte[] tmpLen = bb.array();
        byte msgLengthHigh = tmpLen[2];
        byte msgLengthLow = tmpLen[3];
        bb = ByteBuffer.allocate(msgLength); // Renew the buffer size!

        // EAP Layer
        bb.put(this.getCode());
        bb.put(this.getId());
        bb.put(msgLengthHigh);
        bb.put(msgLengthLow);

        if (type != 0) {
            bb.put(this.getType());
        }

        bb.put(this.getData());

        return bb.array();
    }
}
