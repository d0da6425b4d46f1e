/*
 * Tests logins that wait for a phone by driving the RADIUS server over PAP while this thread
 * answers the pending phone request through RadiusHarness.answerPending. The helpers chain
 * together: viaMenu sends the password, page walks the challenge with "n" until the wanted entry
 * shows, number reads that entry's digits, and answered sends them on a WAITING thread, answers
 * the phone side, and then waits for the reply. acceptDenyExpire runs one login three times to
 * check each outcome. All tests share one server and client set up in start, and flow rewrites the
 * flow of every client, so each test sets its own flow before its first request.
 */
package com.branonor.radius.state.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.tinyradius.packet.RadiusPacket.ACCESS_ACCEPT;
import static org.tinyradius.packet.RadiusPacket.ACCESS_CHALLENGE;
import static org.tinyradius.packet.RadiusPacket.ACCESS_REJECT;

import com.branonor.radius.RadiusHarness;
import com.branonor.radius.core.AuthFlow;
import com.branonor.radius.core.RadiusClientManager;
import com.branonor.radius.core.ServerConfig;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.secureauth.sarestapi.util.SAFactory;
import org.tinyradius.packet.RadiusPacket;

/**
 * Logins that wait for the user's phone (push-to-accept, symbol, biometric, SMS/e-mail link): the
 * test answers the stand-in's pending request as the phone would, or lets it expire (4 s here).
 * A blank reply is sent as "\0", which a NAS encodes the same way as an empty password.
 */
class OutOfBandFlowTest {
    /** Requests that wait for the phone run here (the common pool may have a single thread). */
    private static final ExecutorService WAITING = Executors.newCachedThreadPool();

    @BeforeAll
    static void start() throws Exception {
        RadiusHarness.startStandIn("timeout=4");
        RadiusHarness.start();
        // Registers one client, "nas", bound to the realm that addStandInRealm returns; the flow
        // given here only holds until a test calls flow.
        RadiusHarness.addClient("nas", AuthFlow.PASSWORD_PUSHACCEPT, RadiusHarness.addStandInRealm().getId());
    }

    /**
     * One login attempt whose phone side gets the given answer, or none when null;
     * acceptDenyExpire runs the same steps with three answers, and checked exceptions are allowed,
     * unlike a java.util.function type.
     */
    private interface Login {
        RadiusPacket run(String answer) throws Exception;
    }

    /**
     * Sets the flow directly on every client the manager holds, not only "nas", and the change
     * lasts for later tests too.
     */
    private static void flow(AuthFlow flow) {
        RadiusClientManager.getInstance().getRadiusClients().forEach(client -> client.setFlow(flow));
    }

    /** Sends the request and, while it waits for the phone, answers the pending request (null: lets it expire). */
    private static RadiusPacket answered(String user, String password, byte[] state, String answer) throws Exception {
        // The RADIUS request blocks until the phone side answers or expires, so it runs on WAITING
        // and this thread stays free to answer; checked exceptions are wrapped because a Supplier
        // cannot throw them, and get rethrows them inside an ExecutionException.
        CompletableFuture<RadiusPacket> reply = CompletableFuture.supplyAsync(() -> {
            try {
                return RadiusHarness.pap(user, password, state);
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        }, WAITING);
        // With null, nothing answers, so the reply only comes once the request expires or the
        // server stops waiting.
        if (answer != null) {
            RadiusHarness.answerPending(user, answer);
        }
        // The 30 s bound is far above the 4 s expiry, so an expired login still returns in time,
        // while a hung one fails with TimeoutException instead of blocking the suite.
        return reply.get(30, TimeUnit.SECONDS);
    }

    /** The challenge, paged with "n" until it lists the menu entry. */
    private static RadiusPacket page(RadiusPacket challenge, String user, String label) throws Exception {
        // The match needs the leading " for " and the trailing period, so the label "Mobile login
        // request" matches "1 for Mobile login request." but not "2 for Mobile login request with
        // symbol.", where " with" follows instead of the period.
        for (int page = 0; !RadiusHarness.replyMessage(challenge).toLowerCase().contains(" for " + label.toLowerCase() + "."); page++) {
            // Allows at most three "n" pages after the first, and each page must offer "n/p";
            // otherwise the test fails and shows the reply it was reading.
            assertTrue(page < 3 && RadiusHarness.replyMessage(challenge).contains("n/p"), label + " not in " + RadiusHarness.replyMessage(challenge));
            // Sends "n" in the current challenge's State, so the server pages the same session
            // instead of starting a new login.
            challenge = RadiusHarness.pap(user, "n", RadiusHarness.state(challenge));
        }
        return challenge;
    }

    private static String number(RadiusPacket menu, String label) {
        // The label is quoted so it matches literally, and the digits just before it are captured;
        // for example, "2 for Iris's tablet." yields "2". CASE_INSENSITIVE mirrors the
        // lower-casing in page.
        Matcher m = Pattern.compile("(\\d+) for " + Pattern.quote(label) + "\\.", Pattern.CASE_INSENSITIVE).matcher(RadiusHarness.replyMessage(menu));
        assertTrue(m.find(), label);
        return m.group(1);
    }

    /** Password, then the menu entry with this label, answered on the phone. */
    private static RadiusPacket viaMenu(String user, String password, String label, String answer) throws Exception {
        // Sending the password with no State starts a new login; its challenge is paged until the
        // label is listed.
        RadiusPacket menu = page(RadiusHarness.pap(user, password, null), user, label);
        // The menu number is sent as the password in the menu's State, and answered supplies the
        // phone's answer while that request waits.
        return answered(user, number(menu, label), RadiusHarness.state(menu), answer);
    }

    /** Accepted -> Access-Accept, denied -> Access-Reject, expired -> the factor menu again (with label). */
    private static void acceptDenyExpire(String user, String label, Login login) throws Exception {
        // Each of the three runs is a separate login, so a denied or expired attempt does not
        // affect the next one.
        assertEquals(ACCESS_ACCEPT, login.run("accept").getPacketType());
        assertEquals(ACCESS_REJECT, login.run("deny").getPacketType());
        // After expiry the server is expected to offer the factor menu again as a challenge, and
        // page fails if the label is not on it.
        RadiusPacket expired = login.run(null);
        assertEquals(ACCESS_CHALLENGE, expired.getPacketType());
        page(expired, user, label);
    }

    @Test
    void passwordPushAcceptSendsThePushToTheOnlyDevice() throws Exception {
        flow(AuthFlow.PASSWORD_PUSHACCEPT);
        // Alice has a single device, so the password alone, with no menu, is expected to start the
        // push.
        acceptDenyExpire("alice", "Mobile login request", answer -> answered("alice", "Alice-pass1", null, answer));
    }

    @Test
    void pushAcceptChecksThePasswordThenPushes() throws Exception {
        flow(AuthFlow.PUSHACCEPT);
        // A wrong password is rejected before any phone request, so this call needs no answer and
        // no WAITING thread.
        assertEquals(ACCESS_REJECT, RadiusHarness.pap("alice", "wrong", null).getPacketType());
        assertEquals(ACCESS_ACCEPT, answered("alice", "Alice-pass1", null, "accept").getPacketType());
    }

    @Test
    void severalDevicesAreOfferedInTheSelectP2AMenu() throws Exception {
        flow(AuthFlow.PASSWORD_PUSHACCEPT);
        acceptDenyExpire("iris", "Mobile login request", answer -> {
            // Iris has several devices, so the password is expected to get a device menu first,
            // with the tablet as entry 2.
            RadiusPacket devices = RadiusHarness.pap("iris", "Iris-pass1", null);
            assertEquals("2", number(devices, "Iris's tablet"));
            return answered("iris", "2", RadiusHarness.state(devices), answer);
        });
    }

    @Test
    void pushAcceptMenuEntry() throws Exception {
        // PASSWORD_SEC answers the password with a factor menu, and viaMenu picks the push entry
        // from it by number.
        flow(AuthFlow.PASSWORD_SEC);
        acceptDenyExpire("erin", "Mobile login request", answer -> viaMenu("erin", "Erin-pass1", "Mobile login request", answer));
    }

    @Test
    void symbolPushShowsTheSymbolThenChecksTheAnswer() throws Exception {
        flow(AuthFlow.PASSWORD_SEC);
        acceptDenyExpire("erin", "Mobile login request with symbol", answer -> {
            RadiusPacket menu = page(RadiusHarness.pap("erin", "Erin-pass1", null), "erin", "Mobile login request with symbol");
            // Choosing the symbol entry is expected to return a challenge showing the symbol, not
            // to wait for the phone yet.
            RadiusPacket symbol = RadiusHarness.pap("erin", number(menu, "Mobile login request with symbol"), RadiusHarness.state(menu));
            Matcher m = Pattern.compile("Select this symbol on your mobile device: (\\d+)").matcher(RadiusHarness.replyMessage(symbol));
            assertTrue(m.find(), RadiusHarness.replyMessage(symbol));
            // The blank reply in the symbol challenge's State starts the wait. The phone's answer
            // names the shown symbol, so "Select this symbol on your mobile device: 42" with
            // "accept" becomes "accept?symbol=42"; null stays null so the expiry case still works.
            return answered("erin", "\0", RadiusHarness.state(symbol), answer == null ? null : answer + "?symbol=" + m.group(1));
        });
    }

    @Test
    void fingerprintAndFaceFlows() throws Exception {
        // Username-only flows: a blank password with no State starts the wait right away, and the
        // expiry check still expects a menu listing the label.
        flow(AuthFlow.USERNAME_FINGERPRINT);
        acceptDenyExpire("erin", "Fingerprint", answer -> answered("erin", "\0", null, answer));
        flow(AuthFlow.USERNAME_FACE_RECOGNITION);
        acceptDenyExpire("erin", "Face recognition", answer -> answered("erin", "\0", null, answer));
    }

    @Test
    void fingerprintAndFaceMenuEntries() throws Exception {
        flow(AuthFlow.PASSWORD_SEC);
        // The same two factors reached from the PASSWORD_SEC menu after the password instead of by
        // their own flows.
        acceptDenyExpire("erin", "Fingerprint", answer -> viaMenu("erin", "Erin-pass1", "Fingerprint", answer));
        acceptDenyExpire("erin", "Face recognition", answer -> viaMenu("erin", "Erin-pass1", "Face recognition", answer));
    }

    @Test
    void smsAndEmailLinks() throws Exception {
        flow(AuthFlow.PASSWORD_SEC);
        // Both link kinds run through the full accept, deny and expiry cycle before the history is
        // read, so both must be in it.
        acceptDenyExpire("erin", "SMS link", answer -> viaMenu("erin", "Erin-pass1", "SMS link", answer));
        acceptDenyExpire("erin", "E-mail link", answer -> viaMenu("erin", "Erin-pass1", "E-mail link", answer));
        // Each accepted link is logged to the IdP under its own registration method.
        String history = java.net.http.HttpClient.newHttpClient().send(java.net.http.HttpRequest.newBuilder(
                java.net.URI.create("http://127.0.0.1:" + RadiusHarness.oidcPort + "/standin/history")).build(),
                java.net.http.HttpResponse.BodyHandlers.ofString()).body();
        // The test only checks that both method names appear in the history text, in any order.
        assertTrue(history.contains("SMSLINK") && history.contains("EMAILLINK"), history);
    }

    @Test
    void pollingGoesOnWhilePendingAndStopsAtTheOobTimeout() throws Exception {
        flow(AuthFlow.PASSWORD_PUSHACCEPT);
        // The login runs with no answer from answered itself, so this thread can answer it later,
        // after a delay.
        CompletableFuture<RadiusPacket> late = CompletableFuture.supplyAsync(() -> {
            try {
                return answered("alice", "Alice-pass1", null, null);
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        }, WAITING);
        Thread.sleep(3000); // past the first poll, which found it still pending
        // The accept comes after 3 s, before the 4 s expiry, so the server must still be polling
        // to see it and return Access-Accept.
        RadiusHarness.answerPending("alice", "accept");
        assertEquals(ACCESS_ACCEPT, late.get(30, TimeUnit.SECONDS).getPacketType());

        // A 2 s limit on the server's own wait is shorter than the 4 s expiry, so this login is
        // expected to end in a challenge while the phone request is still open.
        ServerConfig.getInstance().addOrUpdateConfiguration("radius.session.oob.timeout", "2");
        try {
            RadiusPacket timedOut = answered("alice", "Alice-pass1", null, null);
            assertEquals(ACCESS_CHALLENGE, timedOut.getPacketType());
            // The server gave up before the IdP's own expiry: the request is still pending there.
            RadiusHarness.answerPending("alice", "deny");
        } finally {
            // Restored in finally, so a failed assertion does not leave the 2 s limit in place for
            // later tests that share this ServerConfig.
            ServerConfig.getInstance().addOrUpdateConfiguration("radius.session.oob.timeout", "0");
        }
    }

    @Test
    void repeatRequestWhilePushPendingOffersToDiscardIt() throws Exception {
        flow(AuthFlow.PASSWORD_SEC);
        // The same setup runs twice, once for each answer to the discard question.
        for (String choice : new String[]{"N", "Y"}) {
            RadiusPacket menu = page(RadiusHarness.pap("erin", "Erin-pass1", null), "erin", "Mobile login request");
            String push = number(menu, "Mobile login request");
            // The first push is chosen on a WAITING thread and never awaited, and whatever it ends
            // with is dropped.
            CompletableFuture.runAsync(() -> {
                try {
                    RadiusHarness.pap("erin", push, RadiusHarness.state(menu));
                } catch (Exception ignored) {
                    // the discarded request gets no answer
                }
            }, WAITING);
            // Gives the server time to start the first push before the second login arrives; the
            // test depends on this delay.
            Thread.sleep(500);
            // A new login with no State while the push is pending is expected to be asked whether
            // to send a new one.
            RadiusPacket discard = RadiusHarness.pap("erin", "Erin-pass1", null);
            assertEquals(ACCESS_CHALLENGE, discard.getPacketType());
            assertTrue(RadiusHarness.replyMessage(discard).contains("Send a new one? (Y/N)"), RadiusHarness.replyMessage(discard));
            RadiusHarness.answerPending("erin", "deny"); // the first push, no longer waited for
            if (choice.equals("N")) {
                // After "N", the server is expected to wait on the phone again, and an "accept"
                // answer gives Access-Accept.
                assertEquals(ACCESS_ACCEPT, answered("erin", "N", RadiusHarness.state(discard), "accept").getPacketType());
            } else {
                // After "Y", the test expects a password prompt and then the factor menu again in
                // that session.
                RadiusPacket password = RadiusHarness.pap("erin", "Y", RadiusHarness.state(discard));
                assertEquals("Please enter your password", RadiusHarness.replyMessage(password));
                page(RadiusHarness.pap("erin", "Erin-pass1", RadiusHarness.state(password)), "erin", "Mobile login request");
            }
        }
    }

    @Test
    void symbolIsCheckedAndAcceptResetsTheThrottle() throws Exception {
        flow(AuthFlow.PASSWORD_SEC);
        // The wrong password is expected to raise erin's throttle count at the IdP above zero,
        // which the end of the test checks is reset.
        assertEquals(ACCESS_REJECT, RadiusHarness.pap("erin", "wrong", null).getPacketType());
        // A direct client to the IdP, used here only to read erin's throttle count.
        var idp = SAFactory.newOf("127.0.0.1", String.valueOf(RadiusHarness.idpPort), true, true, "secureauth1",
                "standin-app-id-1", "standin-app-key-1", "test", 5000);
        assertTrue(Integer.parseInt(idp.getThrottleReq("erin").getCount()) > 0);

        RadiusPacket menu = page(RadiusHarness.pap("erin", "Erin-pass1", null), "erin", "Mobile login request with symbol");
        RadiusPacket symbol = RadiusHarness.pap("erin", number(menu, "Mobile login request with symbol"), RadiusHarness.state(menu));
        // The phone's answer carries a symbol other than the one shown, so the login in the symbol
        // challenge's State is expected to be rejected.
        RadiusHarness.answerPending("erin", "accept?symbol=xx"); // the phone's user taps another symbol
        assertEquals(ACCESS_REJECT, RadiusHarness.pap("erin", "1", RadiusHarness.state(symbol)).getPacketType());

        menu = page(RadiusHarness.pap("erin", "Erin-pass1", null), "erin", "Mobile login request with symbol");
        symbol = RadiusHarness.pap("erin", number(menu, "Mobile login request with symbol"), RadiusHarness.state(menu));
        // An "accept" with no symbol attached is expected to pass, unlike the mismatched one
        // above.
        RadiusHarness.answerPending("erin", "accept");
        assertEquals(ACCESS_ACCEPT, RadiusHarness.pap("erin", "1", RadiusHarness.state(symbol)).getPacketType());
        // The count is compared as the string "0": a successful login is expected to clear the
        // throttle left by the wrong password.
        assertEquals("0", idp.getThrottleReq("erin").getCount());
    }

    @Test
    void usersWithoutSuchADeviceAreTold() throws Exception {
        flow(AuthFlow.PASSWORD_PUSHACCEPT);
        // Each user lacks a device for one factor, and the replies are collected while the flow
        // changes between the requests.
        RadiusPacket push = RadiusHarness.pap("bob", "Bob-pass1", null);
        flow(AuthFlow.USERNAME_FINGERPRINT);
        RadiusPacket fingerprint = RadiusHarness.pap("alice", "\0", null);
        flow(AuthFlow.USERNAME_FACE_RECOGNITION);
        RadiusPacket face = RadiusHarness.pap("dave", "\0", null);
        for (RadiusPacket reply : new RadiusPacket[]{push, fingerprint, face}) {
            assertEquals(ACCESS_REJECT, reply.getPacketType());
        }
        // endsWith allows any text before the per-factor message in the Reply-Message.
        assertTrue(RadiusHarness.replyMessage(push).endsWith("No device for mobile login requests is registered for this user"));
        assertTrue(RadiusHarness.replyMessage(fingerprint).endsWith("No device for fingerprint is registered for this user"));
        assertTrue(RadiusHarness.replyMessage(face).endsWith("No device for face recognition is registered for this user"));
    }
}
