package com.branonor.radius.server;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;
import org.tinyradius.attribute.RadiusAttribute;
import org.tinyradius.packet.RadiusPacket;

public class SARadiusPacket extends RadiusPacket {

    public static final int MESSAGE_AUTHENTICATOR = 80;
    private static final int MESSAGE_AUTHENTICATOR_LENGTH = 16;
    private static final int AUTHENTICATOR_LENGTH = 16;

    public SARadiusPacket(int type, int identifier) {
        super(type, identifier);
    }

    /**
     * Puts a Message-Authenticator first in the response, replacing any earlier one (RFC 3579
     * section 3.2). Its value is the HMAC-MD5, keyed with the shared secret, of the response as
     * tinyradius will encode it, with the request authenticator in the authenticator field and the
     * attribute value zeroed. Attributes added afterwards are not covered, so call it last; the
     * response authenticator computed when encoding then covers the HMAC.
     */
    public static RadiusPacket createAndSetHMACAuthenticator(String secret, byte[] requestAuthenticator, RadiusPacket response) {
        if (StringUtils.isEmpty(secret)) {
            throw new IllegalArgumentException("no shared secret has been set");
        }
        if (requestAuthenticator == null || requestAuthenticator.length != AUTHENTICATOR_LENGTH) {
            throw new IllegalArgumentException("request authenticator must be " + AUTHENTICATOR_LENGTH + " bytes");
        }
        response.removeAttributes(MESSAGE_AUTHENTICATOR);
        RadiusAttribute messageAuthenticator = new RadiusAttribute(MESSAGE_AUTHENTICATOR, new byte[MESSAGE_AUTHENTICATOR_LENGTH]);
        messageAuthenticator.setDictionary(response.getDictionary());
        List<Object> attributes = new ArrayList<>();
        attributes.add(messageAuthenticator);
        attributes.addAll((List<?>) response.getAttributes());
        response.setAttributes(attributes);

        ByteArrayOutputStream attributeBytes = new ByteArrayOutputStream();
        for (Object attribute : attributes) {
            attributeBytes.writeBytes(((RadiusAttribute) attribute).writeAttribute());
        }
        int length = RADIUS_HEADER_LENGTH + attributeBytes.size();
        try {
            Mac hmac = Mac.getInstance("HmacMD5");
            hmac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacMD5"));
            hmac.update((byte) response.getPacketType());
            hmac.update((byte) response.getPacketIdentifier());
            hmac.update((byte) (length >> 8));
            hmac.update((byte) length);
            hmac.update(requestAuthenticator);
            hmac.update(attributeBytes.toByteArray());
            messageAuthenticator.setAttributeData(hmac.doFinal());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HmacMD5 is not available", e);
        }
        return response;
    }
}
