package com.branonor.radius.state.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.tinyradius.packet.RadiusPacket.ACCESS_ACCEPT;
import static org.tinyradius.packet.RadiusPacket.ACCESS_CHALLENGE;
import static org.tinyradius.packet.RadiusPacket.ACCESS_REJECT;

import com.branonor.radius.RadiusHarness;
import com.branonor.radius.core.AuthFlow;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.tinyradius.packet.AccessRequest;
import org.tinyradius.packet.RadiusPacket;

/**
 * A client with adaptiveAuth asks the IdP about each login (end-user IP from Calling-Station-Id) and follows its
 * answer; accepted logins leave access history and every result a transaction entry on the IdP.
 */
class AdaptiveAuthTest {

    @BeforeAll
    static void start() throws Exception {
        // zoe is redirected to realm secureauth3, which does not know the program's application key
        Path data = Files.createTempFile("users", ".json");
        // Replacing the opening of each JSON array puts the new realm and user first in their
        // lists. If the stub text lacks those exact strings, nothing is inserted and the redirect
        // test loses its user.
        Files.writeString(data, Files.readString(Path.of("../stubs/users.json"))
                .replace("\"realms\": [", "\"realms\": [ { \"name\": \"secureauth3\", \"appId\": \"standin-app-id-1\", \"appKey\": \"other\" },")
                .replace("\"users\": [", "\"users\": [ { \"id\": \"zoe\", \"password\": \"Zoe-pass1\", \"factors\": [], \"adaptive\": "
                        + "{ \"realm\": \"secureauth1\", \"status\": \"redirect\", \"redirect_url\": \"https://127.0.0.1/secureauth3\" } },"));
        RadiusHarness.startStandIn("data=" + data);
        RadiusHarness.start();
        RadiusHarness.addClient("nas", AuthFlow.PASSWORD, RadiusHarness.addStandInRealm().getId());
        // Adaptive auth is turned on after the client exists, because updateClient finds the
        // client by name.
        RadiusHarness.updateClient("nas", client -> client.setAdaptiveAuth(true));
    }

    private static int login(String user, String password) throws Exception {
        AccessRequest request = new AccessRequest(user, password);
        request.addAttribute("Calling-Station-Id", "127.0.0.1");
        return RadiusHarness.send(request).getPacketType();
    }

    /**
     * What the stand-in recorded (access history and notify calls), once it holds {@code expected}: the program
     * makes these calls right after it answers, so they are waited for up to 5 s.
     */
    private static String history(String expected) throws Exception {
        String history = "";
        // Each pass sleeps 200 ms and then fetches the log, so 25 passes give about 5 s. If the
        // text never appears, the last body is returned and the caller's assertion fails on it.
        for (int tries = 0; tries < 25 && !history.contains(expected); tries++) {
            Thread.sleep(200);
            // The body has escaped quotes, and turning \" into " lets callers match plain JSON
            // fragments.
            history = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + RadiusHarness.oidcPort
                    + "/standin/history")).build(), HttpResponse.BodyHandlers.ofString()).body().replace("\\\"", "\"");
        }
        return history;
    }

    @Test
    void hardstopAndInvalidAnswersReject() throws Exception {
        RadiusHarness.updateClient("nas", client -> client.setFlow(AuthFlow.PASSWORD));
        // The first user's adaptive answer stops the login, and the unknown user gets no usable
        // answer. Both reject even with a password, while the last user still gets through.
        assertEquals(ACCESS_REJECT, login("grace", "Grace-pass1"));
        assertEquals(ACCESS_REJECT, login("nobody", "Grace-pass1"));
        assertEquals(ACCESS_ACCEPT, login("alice", "Alice-pass1"));
    }

    @Test
    void skipTwoFactorAcceptsAfterThePassword() throws Exception {
        RadiusHarness.updateClient("nas", client -> client.setFlow(AuthFlow.PASSWORD_SEC));
        // The skip answer accepts right after a correct password with no factor menu. A wrong
        // password still rejects, and a user without that answer still gets the challenge.
        assertEquals(ACCESS_ACCEPT, login("nora", "Nora-pass1"));
        assertEquals(ACCESS_REJECT, login("nora", "Alice-pass1"));
        assertEquals(ACCESS_CHALLENGE, login("alice", "Alice-pass1"));
    }

    @Test
    void redirectToARealmOrToAFlow() throws Exception {
        RadiusHarness.updateClient("nas", client -> client.setFlow(AuthFlow.PASSWORD));
        assertEquals(ACCESS_ACCEPT, login("frank", "Frank-pass1"));
        // Access history is expected under the redirect target realm, not the client's own realm.
        String frank = "accesshistory realm=secureauth2 {\"user_id\":\"frank\"";
        assertTrue(history(frank).contains(frank));
        assertEquals(ACCESS_REJECT, login("frank", "Alice-pass1"));
        // mona's answer names the TOTP flow: her passcode logs her in, her password does not
        assertEquals(ACCESS_ACCEPT, login("mona", RadiusHarness.totp("RDQAPDWSW4RWBQ5QUCF3RXOIXTYTI5RS")));
        assertEquals(ACCESS_REJECT, login("mona", "Mona-pass1"));
    }

    @Test
    void redirectToARealmAnsweringInvalidRejectsOnce() throws Exception {
        RadiusHarness.updateClient("nas", client -> client.setFlow(AuthFlow.PASSWORD));
        AccessRequest request = new AccessRequest("zoe", "Zoe-pass1");
        request.addAttribute("Calling-Station-Id", "127.0.0.1");
        // The anonymous subclass reaches RadiusClient's protected makeDatagramPacket to encode the
        // request with the shared secret. The test then sends it once on its own socket and can
        // watch for any further datagram.
        var client = new org.tinyradius.util.RadiusClient("127.0.0.1", RadiusHarness.SECRET) {
            DatagramPacket packet() throws IOException {
                return makeDatagramPacket(request, RadiusHarness.udpPort);
            }
        };
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(5000);
            socket.send(client.packet());
            DatagramPacket reply = new DatagramPacket(new byte[4096], 4096);
            socket.receive(reply);
            // Byte 0 of a RADIUS packet is its code, so it is compared directly with
            // ACCESS_REJECT.
            assertEquals(ACCESS_REJECT, reply.getData()[0]);
            // A second datagram within the 5 s timeout would mean a further answer; the timeout
            // shows only one reject came.
            assertThrows(SocketTimeoutException.class, () -> socket.receive(reply)); // the login does not go on
        }
    }

    @Test
    void transactionResultsAndAccessHistoryReachTheIdp() throws Exception {
        RadiusHarness.updateClient("nas", client -> client.setFlow(AuthFlow.PASSWORD));
        assertEquals(ACCESS_ACCEPT, login("bob", "Bob-pass1"));
        assertEquals(ACCESS_REJECT, login("henry", "wrong"));
        // Notify calls happen after the reply, so both are waited for. The second wait returns the
        // log that every assertion below reads.
        history("notify realm=secureauth1 {\"user_id\":\"bob\"");
        String history = history("notify realm=secureauth1 {\"user_id\":\"henry\"");
        assertTrue(history.contains("accesshistory realm=secureauth1 {\"user_id\":\"bob\",\"end_user_ip\":\"127.0.0.1\"}"), history);
        assertTrue(history.contains("notify realm=secureauth1 {\"user_id\":\"bob\",\"result\":\"success\""), history);
        assertTrue(history.contains("notify realm=secureauth1 {\"user_id\":\"henry\",\"result\":\"wrong\""), history);
        // A rejected login leaves a transaction result but no access-history entry.
        assertFalse(history.contains("accesshistory realm=secureauth1 {\"user_id\":\"henry\""), history);
    }
}
