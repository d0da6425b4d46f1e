package com.branonor.radius.state;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.branonor.radius.RadiusHarness;

import org.tinyradius.packet.RadiusPacket;

/**
 * One user's PAP exchange with the program: each request answers the last challenge (same State).
 */
final class Dialog {
    private final String user;
    private byte[] state;
    private RadiusPacket reply;

    Dialog(String user) {
        this.user = user;
    }

    Dialog send(String text) throws Exception {
        reply = RadiusHarness.pap(user, text, state);
        state = RadiusHarness.state(reply);
        return this;
    }

    /** Sends the OTP code the stand-in printed as sent to this user. */
    Dialog sendOtp() throws Exception {
        return send(RadiusHarness.lastOtp(user));
    }

    /** The Reply-Message of the Access-Challenge received. */
    String challenge() {
        return expect(RadiusPacket.ACCESS_CHALLENGE);
    }

    String accepted() {
        return expect(RadiusPacket.ACCESS_ACCEPT);
    }

    String rejected() {
        return expect(RadiusPacket.ACCESS_REJECT);
    }

    private String expect(int type) {
        String message = RadiusHarness.replyMessage(reply);
        assertEquals(type, reply.getPacketType(), user + ": " + message);
        return message;
    }
}
