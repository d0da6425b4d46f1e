/*
 * Runs the server with the proxy set for the whole server, pointed at the upstream started first,
 * and checks what a NAS gets back for different local flows. Each test rebuilds the single "nas"
 * client through nas() before sending PAP or raw requests through RadiusHarness. Upstream Rejects
 * and Challenges come back as they were, while an upstream Accept either goes straight back or,
 * for a second-factor flow, is held until the push is answered.
 */
package com.branonor.radius.proxy;

import static com.branonor.radius.RadiusHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import com.branonor.radius.core.AuthFlow;
import com.branonor.radius.core.RadiusClientManager;

import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.tinyradius.packet.AccessRequest;
import org.tinyradius.packet.RadiusPacket;

/**
 * The whole server in proxy mode (isProxy, proxyServerIp, proxyServerPort): every request goes to the upstream
 * FreeRADIUS (src/test/freeradius) first; its Accept goes on with the local flow, anything else is relayed.
 */
class ServerProxyModeTest {
    private static int realmId;

    @BeforeAll
    static void up() throws Exception {
        // The upstream must be running first, since its port goes into the server's start
        // settings.
        int upstream = startUpstream();
        startStandIn("timeout=20");
        start("isProxy=true", "proxyServerIp=127.0.0.1", "proxyServerPort=" + upstream);
        realmId = addStandInRealm().getId();
    }

    private static void nas(AuthFlow flow) throws Exception {
        // Drops any earlier "nas" so exactly one client of that name exists with the requested
        // flow.
        RadiusClientManager.getInstance().getRadiusClients().removeIf(c -> "nas".equals(c.getName()));
        addClient("nas", flow, realmId);
    }

    @Test
    void upstreamRepliesRelayedToTheNas() throws Exception {
        nas(AuthFlow.PASSWORD);
        for (String[] user : new String[][]{{"alice", "Alice-pass1"}, {"bob", "Bob-pass1"}}) {
            RadiusPacket accept = pap(user[0], user[1], null);
            assertEquals(RadiusPacket.ACCESS_ACCEPT, accept.getPacketType());
            assertEquals("Upstream accepted " + user[0], replyMessage(accept));
        }
        RadiusPacket reject = pap("bob", "wrong", null);
        assertEquals(RadiusPacket.ACCESS_REJECT, reject.getPacketType());
        // The relayed upstream Reject has no Reply-Message, which replyMessage reports as an empty
        // string.
        assertEquals("", replyMessage(reject));

        RadiusPacket challenge = pap("erin", "Erin-pass1", null);
        assertEquals(RadiusPacket.ACCESS_CHALLENGE, challenge.getPacketType());
        assertEquals("Enter your upstream token", replyMessage(challenge));
        // Sending the passcode with the challenge's State lets the upstream match it to erin's
        // challenge and accept.
        assertEquals("Upstream accepted erin", replyMessage(pap("erin", "424242", state(challenge))));
    }

    @Test
    void upstreamAcceptOfASignedRequestGoesOn() throws Exception {
        nas(AuthFlow.PASSWORD);
        // Sent with the flag set and a 20-second wait; the test's name takes the flag as asking
        // for a signed request.
        RadiusPacket accept = send(new AccessRequest("alice", "Alice-pass1"), true, 20000);
        assertEquals(RadiusPacket.ACCESS_ACCEPT, accept.getPacketType());
        assertEquals("Upstream accepted alice", replyMessage(accept));
    }

    @Test
    void upstreamAcceptGoesOnWithTheLocalPush() throws Exception {
        nas(AuthFlow.PASSWORD_SEC); // any flow but PASSWORD becomes PUSHACCEPT in proxy mode
        for (String[] user : new String[][]{{"alice", "Alice-pass1", "accept"}, {"dave", "Dave-pass1", "accept"},
                {"dave", "Dave-pass1", "deny"}}) {
            // pap blocks until the push is answered, so the answer is given on another thread and
            // joined afterwards to surface its errors.
            CompletableFuture<Void> phone = CompletableFuture.runAsync(() -> {
                try {
                    answerPending(user[0], user[2]);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            RadiusPacket reply = pap(user[0], user[1], null);
            phone.join();
            // A denied push turns the upstream's Accept into a Reject; the Reply-Message is
            // checked only for accepts.
            assertEquals(user[2].equals("accept") ? RadiusPacket.ACCESS_ACCEPT : RadiusPacket.ACCESS_REJECT, reply.getPacketType());
            if (user[2].equals("accept")) {
                assertEquals("Upstream accepted " + user[0], replyMessage(reply));
            }
        }
        // A wrong password is rejected upstream, so no push is started and none needs answering.
        assertEquals(RadiusPacket.ACCESS_REJECT, pap("alice", "wrong", null).getPacketType());
    }

    @Test
    void theClientKeepsItsOwnFlow() throws Exception {
        nas(AuthFlow.PASSWORD_SEC);
        assertEquals(RadiusPacket.ACCESS_REJECT, pap("bob", "wrong", null).getPacketType());
        // An empty update returns the stored client, whose flow is still PASSWORD_SEC whatever
        // proxy mode does with it at login.
        assertEquals(AuthFlow.PASSWORD_SEC, updateClient("nas", client -> { }).getFlow());
    }
}
