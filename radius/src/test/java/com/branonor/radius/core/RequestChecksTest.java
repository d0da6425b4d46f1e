package com.branonor.radius.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.tinyradius.packet.RadiusPacket.ACCESS_ACCEPT;
import static org.tinyradius.packet.RadiusPacket.ACCESS_CHALLENGE;
import static org.tinyradius.packet.RadiusPacket.ACCESS_REJECT;

import com.branonor.radius.RadiusHarness;

import java.net.SocketTimeoutException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.tinyradius.attribute.IntegerAttribute;
import org.tinyradius.attribute.RadiusAttribute;
import org.tinyradius.packet.AccessRequest;
import org.tinyradius.packet.RadiusPacket;

/**
 * The checks UDPRadiusProcessor makes on each Access-Request before (and around) the login itself.
 */
class RequestChecksTest {
    private static int realm;

    @BeforeAll
    static void start() throws Exception {
        RadiusHarness.startStandIn();
        // The suffix file is queued before start so it is in the conf folder when the server
        // starts.
        RadiusHarness.confFiles.put("domainUPNSuffixes.properties", "CORP=corp.test\n");
        // A limit of 2 is what restartLimitRejectsTheLoginThatReachesIt counts against.
        RadiusHarness.start("radius.session.restart.limit=2");
        realm = RadiusHarness.addStandInRealm().getId();
        RadiusHarness.addClient("nas", AuthFlow.PASSWORD, realm);
    }

    /** Sends the request with a 2 s timeout and no retry, with a valid Message-Authenticator if asked. */
    private static RadiusPacket send(AccessRequest request, boolean messageAuthenticator) throws Exception {
        return RadiusHarness.send(request, messageAuthenticator, 2000);
    }

    @Test
    void unknownClientIsDroppedSilently() throws Exception {
        // A disabled client is treated as unknown, so no reply comes and the send times out.
        RadiusHarness.updateClient("nas", client -> client.setEnabled(false));
        try {
            assertThrows(SocketTimeoutException.class, () -> send(new AccessRequest("alice", "Alice-pass1"), false));
        } finally {
            RadiusHarness.updateClient("nas", client -> client.setEnabled(true));
        }
        assertEquals(ACCESS_ACCEPT, send(new AccessRequest("alice", "Alice-pass1"), false).getPacketType());
    }

    @Test
    void emptyUserNameIsRejected() throws Exception {
        // No User-Name is set, only the password.
        AccessRequest request = new AccessRequest();
        request.setUserPassword("Alice-pass1");
        RadiusPacket response = send(request, false);
        assertEquals(ACCESS_REJECT, response.getPacketType());
        assertEquals("User name can't be empty.", RadiusHarness.replyMessage(response));
    }

    @Test
    void messageAuthenticatorRequiredByTheClient() throws Exception {
        RadiusHarness.updateClient("nas", client -> client.setRequireMessageAuthenticator(true));
        try {
            // Without a Message-Authenticator the request is dropped. With one, a correct password
            // is accepted and a wrong one still gets a normal reject.
            assertThrows(SocketTimeoutException.class, () -> send(new AccessRequest("alice", "Alice-pass1"), false));
            assertEquals(ACCESS_ACCEPT, send(new AccessRequest("alice", "Alice-pass1"), true).getPacketType());
            assertEquals(ACCESS_ACCEPT, send(new AccessRequest("bob", "Bob-pass1"), true).getPacketType());
            assertEquals(ACCESS_REJECT, send(new AccessRequest("bob", "wrong"), true).getPacketType());
        } finally {
            RadiusHarness.updateClient("nas", client -> client.setRequireMessageAuthenticator(false));
        }
    }

    @Test
    void aDroppedRequestLeavesTheLoginItNamesAsItWas() throws Exception {
        RadiusHarness.updateClient("nas", client -> {
            client.setFlow(AuthFlow.PASSWORD_SEC);
            client.setRequireMessageAuthenticator(true);
        });
        try {
            // Under PASSWORD_SEC the correct password is answered with a challenge, the factor
            // menu.
            RadiusPacket menu = send(new AccessRequest("alice", "Alice-pass1"), true);
            assertEquals(ACCESS_CHALLENGE, menu.getPacketType());
            // This request lacks the required authenticator and is dropped. The test then shows
            // the session from the menu still accepts the code.
            assertThrows(SocketTimeoutException.class, () -> send(new AccessRequest("alice", "Alice-pass1"), false));
            // The harness computes the current TOTP code from this secret.
            AccessRequest code = new AccessRequest("alice", RadiusHarness.totp("YAGOVUDEMA4DTBFWBMURHOWYJPEQ2M5E"));
            // Attribute 24 is State, copied from the challenge so the code continues that session.
            code.addAttribute(new RadiusAttribute(24, RadiusHarness.state(menu)));
            assertEquals(ACCESS_ACCEPT, send(code, true).getPacketType());
        } finally {
            RadiusHarness.updateClient("nas", client -> {
                client.setFlow(AuthFlow.PASSWORD);
                client.setRequireMessageAuthenticator(false);
            });
        }
    }

    @Test
    void aFramedUserRequestIsChallengedOnceBeforeItsReject() throws Exception {
        RadiusHarness.updateClient("nas", client -> client.setFlow(AuthFlow.PASSWORD_SEC));
        try {
            RadiusPacket reply = null;
            // The password gets the menu challenge, "99" a second challenge and "0" a reject. Each
            // round carries the State of the previous reply.
            for (String answer : new String[] {"Alice-pass1", "99", "0"}) {
                AccessRequest request = new AccessRequest("alice", answer);
                // Service-Type (6) with value 2, Framed-User.
                request.addAttribute(new IntegerAttribute(6, 2));
                if (reply != null) {
                    request.addAttribute(new RadiusAttribute(24, RadiusHarness.state(reply)));
                }
                reply = send(request, false);
                assertEquals(answer.equals("0") ? ACCESS_REJECT : ACCESS_CHALLENGE, reply.getPacketType());
            }
        } finally {
            RadiusHarness.updateClient("nas", client -> client.setFlow(AuthFlow.PASSWORD));
        }
    }

    @Test
    void domainUserNamesGetTheirUpnSuffix() throws Exception {
        // A backslash or slash domain prefix is accepted, and "corp" in lower case matches the
        // CORP entry too.
        assertEquals(ACCESS_ACCEPT, RadiusHarness.pap("CORP\\paul", "Paul-pass1", null).getPacketType());
        assertEquals(ACCESS_ACCEPT, RadiusHarness.pap("corp/quinn", "Quinn-pass1", null).getPacketType());
        RadiusPacket wrong = RadiusHarness.pap("CORP\\paul", "Quinn-pass1", null);
        assertEquals(ACCESS_REJECT, wrong.getPacketType());
        assertTrue(RadiusHarness.replyMessage(wrong).contains("for user: paul@corp.test."), RadiusHarness.replyMessage(wrong));
    }

    @Test
    void aDisabledRealmAbortsTheLogin() throws Exception {
        // The endpoint object is changed in place and re-enabled in finally.
        IdPAPIEndpoint endpoint = IdPEndpointManager.getInstance().getIdPAPIEndpointById(realm);
        endpoint.setEnabled(false);
        try {
            RadiusPacket response = RadiusHarness.pap("alice", "Alice-pass1", null);
            assertEquals(ACCESS_REJECT, response.getPacketType());
            // A disabled realm gives only the generic "Access denied" message.
            assertEquals("Access denied", RadiusHarness.replyMessage(response));
        } finally {
            endpoint.setEnabled(true);
        }
    }

    @Test
    void restartLimitRejectsTheLoginThatReachesIt() throws Exception {
        RadiusHarness.updateClient("nas", client -> client.setFlow(AuthFlow.PASSWORD_SEC));
        try {
            // each new request without State abandons the session waiting at the factor menu
            assertEquals(ACCESS_CHALLENGE, RadiusHarness.pap("alice", "Alice-pass1", null).getPacketType());
            assertEquals(ACCESS_CHALLENGE, RadiusHarness.pap("alice", "Alice-pass1", null).getPacketType());
            // With a limit of 2, the third start for alice is rejected, and the fourth is
            // challenged again. dave's first start is not held back by alice's count.
            assertEquals(ACCESS_REJECT, RadiusHarness.pap("alice", "Alice-pass1", null).getPacketType());
            assertEquals(ACCESS_CHALLENGE, RadiusHarness.pap("alice", "Alice-pass1", null).getPacketType());
            assertEquals(ACCESS_CHALLENGE, RadiusHarness.pap("dave", "Dave-pass1", null).getPacketType());
        } finally {
            RadiusHarness.updateClient("nas", client -> client.setFlow(AuthFlow.PASSWORD));
        }
    }
}
