package com.branonor.radius.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.tinyradius.packet.RadiusPacket.ACCESS_ACCEPT;
import static org.tinyradius.packet.RadiusPacket.ACCESS_CHALLENGE;
import static org.tinyradius.packet.RadiusPacket.ACCESS_REJECT;

import com.branonor.radius.RadiusHarness;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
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
        RadiusHarness.confFiles.put("domainUPNSuffixes.properties", "CORP=corp.test\n");
        RadiusHarness.start("radius.session.restart.limit=2");
        realm = RadiusHarness.addStandInRealm().getId();
        RadiusHarness.addClient("nas", AuthFlow.PASSWORD, realm);
    }

    /**
     * Sends the request with a 2 s timeout and no retry; with {@code messageAuthenticator} it carries a valid
     * Message-Authenticator (HMAC-MD5 of the packet under the shared secret, RFC 3579).
     */
    private static RadiusPacket send(AccessRequest request, boolean messageAuthenticator) throws Exception {
        org.tinyradius.util.RadiusClient client = new org.tinyradius.util.RadiusClient("127.0.0.1", RadiusHarness.SECRET) {
            @Override
            protected DatagramPacket makeDatagramPacket(RadiusPacket packet, int port) throws IOException {
                DatagramPacket datagram = super.makeDatagramPacket(packet, port);
                byte[] data = datagram.getData();
                for (int at = 20; at < datagram.getLength(); at += data[at + 1] & 0xff) {
                    if (data[at] == 80) {
                        try {
                            Mac mac = Mac.getInstance("HmacMD5");
                            mac.init(new SecretKeySpec(RadiusHarness.SECRET.getBytes(StandardCharsets.UTF_8), "HmacMD5"));
                            mac.update(data, 0, datagram.getLength());
                            System.arraycopy(mac.doFinal(), 0, data, at + 2, 16);
                        } catch (Exception e) {
                            throw new IOException(e);
                        }
                    }
                }
                return datagram;
            }
        };
        if (messageAuthenticator) {
            request.addAttribute(new RadiusAttribute(80, new byte[16]));
        }
        client.setSocketTimeout(2000);
        client.setRetryCount(1);
        try {
            return client.communicate(request, RadiusHarness.udpPort);
        } finally {
            client.close();
        }
    }

    @Test
    void unknownClientIsDroppedSilently() throws Exception {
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
            assertThrows(SocketTimeoutException.class, () -> send(new AccessRequest("alice", "Alice-pass1"), false));
            assertEquals(ACCESS_ACCEPT, send(new AccessRequest("alice", "Alice-pass1"), true).getPacketType());
            assertEquals(ACCESS_ACCEPT, send(new AccessRequest("bob", "Bob-pass1"), true).getPacketType());
            assertEquals(ACCESS_REJECT, send(new AccessRequest("bob", "wrong"), true).getPacketType());
        } finally {
            RadiusHarness.updateClient("nas", client -> client.setRequireMessageAuthenticator(false));
        }
    }

    @Test
    void domainUserNamesGetTheirUpnSuffix() throws Exception {
        assertEquals(ACCESS_ACCEPT, RadiusHarness.pap("CORP\\paul", "Paul-pass1", null).getPacketType());
        assertEquals(ACCESS_ACCEPT, RadiusHarness.pap("corp/quinn", "Quinn-pass1", null).getPacketType());
        RadiusPacket wrong = RadiusHarness.pap("CORP\\paul", "Quinn-pass1", null);
        assertEquals(ACCESS_REJECT, wrong.getPacketType());
        assertTrue(RadiusHarness.replyMessage(wrong).contains("for user: paul@corp.test."), RadiusHarness.replyMessage(wrong));
    }

    @Test
    void aDisabledRealmAbortsTheLogin() throws Exception {
        IdPAPIEndpoint endpoint = IdPEndpointManager.getInstance().getIdPAPIEndpointById(realm);
        endpoint.setEnabled(false);
        try {
            RadiusPacket response = RadiusHarness.pap("alice", "Alice-pass1", null);
            assertEquals(ACCESS_REJECT, response.getPacketType());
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
            assertEquals(ACCESS_REJECT, RadiusHarness.pap("alice", "Alice-pass1", null).getPacketType());
            assertEquals(ACCESS_CHALLENGE, RadiusHarness.pap("alice", "Alice-pass1", null).getPacketType());
            assertEquals(ACCESS_CHALLENGE, RadiusHarness.pap("dave", "Dave-pass1", null).getPacketType());
        } finally {
            RadiusHarness.updateClient("nas", client -> client.setFlow(AuthFlow.PASSWORD));
        }
    }
}
