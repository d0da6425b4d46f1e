/*
 * Checks the PASSWORD flow against a server with default settings and one "nas" client: a single
 * PAP request with no State is expected to get Access-Accept for alice's password and
 * Access-Reject for a wrong password for bob.
 */
package com.branonor.radius.state.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.branonor.radius.RadiusHarness;
import com.branonor.radius.core.AuthFlow;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.tinyradius.packet.RadiusPacket;

class PasswordFlowTest {

    @BeforeAll
    static void start() throws Exception {
        RadiusHarness.startStandIn();
        RadiusHarness.start();
        RadiusHarness.addClient("nas", AuthFlow.PASSWORD, RadiusHarness.addStandInRealm().getId());
    }

    @Test
    void passwordOnly() throws Exception {
        assertEquals(RadiusPacket.ACCESS_ACCEPT, RadiusHarness.pap("alice", "Alice-pass1", null).getPacketType());
        assertEquals(RadiusPacket.ACCESS_REJECT, RadiusHarness.pap("bob", "wrong", null).getPacketType());
    }
}
