/*
 * Decodes RADIUS Access-Request datagrams with bounds-checked attribute parsing, then answers
 * questions about EAP, Proxy-State and Message-Authenticator attributes. decodeRequestPacket
 * checks the header length, walks the type-length-value attributes into a new instance and, unless
 * an MS-CHAPv2 change-password attribute is present, lets tinyradius decode the authentication
 * attributes with the shared secret. hasValidMessageAuthenticator walks the raw bytes a second
 * time with the same two length guards, zeroes the authenticator value in a copy and compares
 * HMAC-MD5 results. declaredLength and attributeLength are the checks both walks rely on, so a
 * change there affects decoding and verification alike.
 */
package com.branonor.radius.server;

import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.server.protocols.MsChapV2;
import com.branonor.radius.server.protocols.RadiusAuthenticationProtocolDecoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tinyradius.attribute.RadiusAttribute;
import org.tinyradius.dictionary.DefaultDictionary;
import org.tinyradius.packet.AccessRequest;
import org.tinyradius.packet.RadiusPacket;
import org.tinyradius.util.RadiusException;

/**
 * Access-Request with the EAP and Message-Authenticator helpers the server needs. Access-Request
 * datagrams are decoded into this class by decodeRequestPacket.
 */
public class SAAccessRequest extends AccessRequest {

    private static final Logger logger = LoggerFactory.getLogger(SAAccessRequest.class);

    private static final int PROXY_STATE = 33;
    private static final int EAP_MESSAGE = 79;
    private static final int MESSAGE_AUTHENTICATOR = 80;
    private static final int MESSAGE_AUTHENTICATOR_LENGTH = 16;
    /**
     * The header is code (1 byte), identifier (1), length (2), then the 16-byte authenticator, so
     * it starts at byte 4 and ends at RADIUS_HEADER_LENGTH.
     */
    private static final int AUTHENTICATOR_OFFSET = 4;
    /**
     * Vendor id and vendor type are passed together to getAttribute, which looks the attribute up
     * among vendor-specific attributes rather than by plain type.
     */
    private static final int MICROSOFT = 311;
    private static final int MS_CHAP2_CPW = 27;

    /**
     * Built once and shared by every request; addAuthenticationProtocolTo is its only user here.
     */
    @SuppressWarnings("unchecked")
    private static final RadiusAuthenticationProtocolDecoder PROTOCOL_DECODER =
            new RadiusAuthenticationProtocolDecoder(MsChapV2.class);

    public SAAccessRequest() {
        super();
    }

    /**
     * Decodes a received datagram. Access-Requests become SAAccessRequest instances; other packet
     * codes are left to tinyradius. Bytes after the length given in the header are ignored.
     */
    public static RadiusPacket decodeRequestPacket(byte[] data, String sharedSecret) throws IOException, RadiusException {
        // Bytes 0 to 3 are read below, so anything shorter than a full header is refused first; a
        // null buffer is reported as 0 bytes.
        if (data == null || data.length < RADIUS_HEADER_LENGTH) {
            throw new RadiusException("bad packet: packet too short (" + (data == null ? 0 : data.length) + " bytes)");
        }
        // Any other code goes to tinyradius's stream decoder unchanged, so the shared-secret check
        // and the length guards below apply only to Access-Requests.
        if ((data[0] & 0xFF) != ACCESS_REQUEST) {
            return RadiusPacket.decodeRequestPacket(new ByteArrayInputStream(data), sharedSecret);
        }
        if (StringUtils.isEmpty(sharedSecret)) {
            throw new RadiusException("no shared secret has been set");
        }
        // For example, length bytes 0x00 0x2C give 44; in a 100-byte buffer, bytes 44 to 99 are
        // never read.
        int length = declaredLength(data);

        SAAccessRequest request = new SAAccessRequest();
        // The dictionary must be set before attributes are created, because createRadiusAttribute
        // looks their classes up in it.
        request.setDictionary(DefaultDictionary.getDefaultDictionary());
        // Masking keeps the identifier unsigned, so byte 0xFF becomes 255 instead of -1.
        request.setPacketIdentifier(data[1] & 0xFF);
        request.setAuthenticator(Arrays.copyOfRange(data, AUTHENTICATOR_OFFSET, RADIUS_HEADER_LENGTH));
        int offset = RADIUS_HEADER_LENGTH;
        while (offset < length) {
            int attributeLength = attributeLength(data, offset, length);
            // Vendor id -1 asks the dictionary for a non-vendor attribute class matching this type
            // byte.
            RadiusAttribute attribute = RadiusAttribute.createRadiusAttribute(request.getDictionary(), -1, data[offset] & 0xFF);
            attribute.readAttribute(data, offset, attributeLength);
            request.addAttribute(attribute);
            // attributeLength is at least 2, so the offset always advances and the loop ends at
            // the declared length.
            offset += attributeLength;
        }
        if (request.getAttribute(MICROSOFT, MS_CHAP2_CPW) != null) {
            // An MS-CHAPv2 password change (answer to E=648) carries no password tinyradius knows.
            request.setAuthProtocol(AUTH_MS_CHAP_V2);
        } else {
            // Here tinyradius works out the authentication protocol and decodes the password
            // attributes using the shared secret.
            request.decodeRequestAttributes(sharedSecret);
        }
        return request;
    }

    private static int declaredLength(byte[] data) throws RadiusException {
        // Big-endian 16-bit length taken from header bytes 2 and 3.
        int length = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
        if (length < RADIUS_HEADER_LENGTH || length > MAX_PACKET_LENGTH) {
            throw new RadiusException("bad packet: invalid packet length (" + length + " bytes)");
        }
        // A buffer shorter than its own header's length means a truncated datagram.
        if (length > data.length) {
            throw new RadiusException("bad packet: " + data.length + " bytes received, header says " + length);
        }
        return length;
    }

    private static int attributeLength(byte[] data, int offset, int packetLength) throws RadiusException {
        // Each attribute needs its type and length bytes; one byte left before the end fails here.
        if (offset + 2 > packetLength) {
            throw new RadiusException("bad packet: attribute length mismatch");
        }
        int attributeLength = data[offset + 1] & 0xFF;
        // A length below 2 would stop the offset from advancing; for example, offset 40 with
        // length 10 in a 44-byte packet overruns (50 > 44) and is refused.
        if (attributeLength < 2 || offset + attributeLength > packetLength) {
            throw new RadiusException("bad packet: invalid attribute length");
        }
        return attributeLength;
    }

    public boolean isAuthEAPFamily() {
        return !getAttributes(EAP_MESSAGE).isEmpty();
    }

    /**
     * The EAP packet split over all EAP-Message attributes, joined in order; null when there is
     * none.
     */
    public byte[] getEapMessage() {
        List<?> parts = getAttributes(EAP_MESSAGE);
        if (parts.isEmpty()) {
            return null;
        }
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        for (Object part : parts) {
            // getAttributeData gives only the value, without the two-byte type and length header,
            // so the pieces join into one EAP packet.
            message.writeBytes(((RadiusAttribute) part).getAttributeData());
        }
        return message.toByteArray();
    }

    public void addAuthenticationProtocolTo(RadiusSession session) {
        // The decoder chooses a protocol from this request and the session's client, and the
        // result is added to the session.
        session.addAuthenticationProtocol(PROTOCOL_DECODER.decode(this, session.getRadiusClient()));
    }

    public boolean containsMessageAuthenticator() {
        return !getAttributes(MESSAGE_AUTHENTICATOR).isEmpty();
    }

    public boolean containsProxyStateWithoutMessageAuthenticator() {
        return !getAttributes(PROXY_STATE).isEmpty() && !containsMessageAuthenticator();
    }

    /**
     * Checks the Message-Authenticator (RFC 3579 section 3.2): HMAC-MD5, keyed with the shared
     * secret, over the datagram as received with the attribute value set to zeros. A request
     * without the attribute passes; one with several, or with a value that is not 16 bytes, fails.
     */
    public boolean hasValidMessageAuthenticator(byte[] rawPacket, String sharedSecret) {
        if (!containsMessageAuthenticator()) {
            return true;
        }
        if (StringUtils.isEmpty(sharedSecret) || rawPacket == null || rawPacket.length < RADIUS_HEADER_LENGTH) {
            logger.warn("Message-Authenticator can't be checked without a shared secret and the whole packet");
            return false;
        }
        try {
            int length = declaredLength(rawPacket);
            // The HMAC must cover exactly the declared bytes, and zeroing happens in this copy so
            // the caller's array stays as received.
            byte[] packet = Arrays.copyOf(rawPacket, length);
            byte[] received = null;
            int offset = RADIUS_HEADER_LENGTH;
            while (offset < length) {
                int attributeLength = attributeLength(packet, offset, length);
                if ((packet[offset] & 0xFF) == MESSAGE_AUTHENTICATOR) {
                    // A valid attribute is 18 bytes: two header bytes plus a 16-byte value; a
                    // second occurrence fails at once.
                    if (received != null || attributeLength != MESSAGE_AUTHENTICATOR_LENGTH + 2) {
                        logger.warn("Access-Request " + getPacketIdentifier() + " has a malformed Message-Authenticator");
                        return false;
                    }
                    received = Arrays.copyOfRange(packet, offset + 2, offset + attributeLength);
                    // The value is saved first, then zeroed, because the HMAC is computed as if
                    // the field were all zeros.
                    Arrays.fill(packet, offset + 2, offset + attributeLength, (byte) 0);
                }
                offset += attributeLength;
            }
            // The decoded attributes said one exists but the raw bytes hold none, which means
            // rawPacket is not the datagram this request came from.
            if (received == null) {
                return false;
            }
            Mac hmac = Mac.getInstance("HmacMD5");
            hmac.init(new SecretKeySpec(sharedSecret.getBytes(StandardCharsets.UTF_8), "HmacMD5"));
            // MessageDigest.isEqual compares the whole array instead of returning at the first
            // differing byte.
            if (MessageDigest.isEqual(received, hmac.doFinal(packet))) {
                return true;
            }
            logger.warn("Access-Request " + getPacketIdentifier() + " has an invalid Message-Authenticator");
            return false;
        } catch (RadiusException e) {
            logger.warn("Message-Authenticator can't be checked: " + e.getMessage());
            return false;
        } catch (GeneralSecurityException e) {
            // A missing HmacMD5 algorithm is a platform problem, not a request problem, so it
            // becomes an unchecked exception.
            throw new IllegalStateException("HmacMD5 is not available", e);
        }
    }
}
