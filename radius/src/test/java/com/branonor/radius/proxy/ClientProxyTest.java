/*
 * Exercises a single NAS client whose requests go to an upstream RADIUS server first, with the
 * local realm for second factors and push answers. Each test rebuilds the client through nas()
 * with a flow and, if asked, the upstream address, then checks the packet types and Reply-Messages
 * that come back. Helpers build raw RADIUS and MS-CHAPv2 material by hand: vendor-specific
 * attributes, NT hashes, DES responses and the encrypted password-change blocks. Two tests replace
 * the upstream with a local socket to control reply order and timing. Static state, the upstream
 * port and realm id, is set once in up() and shared by every test.
 */
package com.branonor.radius.proxy;

import static com.branonor.radius.RadiusHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import com.branonor.radius.core.AuthFlow;
import com.branonor.radius.core.RadiusClient;
import com.branonor.radius.core.RadiusClientManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.MD4Digest;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.tinyradius.attribute.RadiusAttribute;
import org.tinyradius.attribute.VendorSpecificAttribute;
import org.tinyradius.packet.AccessRequest;
import org.tinyradius.packet.RadiusPacket;

/**
 * A client with a proxy (the code's "NPS"): passwords checked by the upstream FreeRADIUS (src/test/freeradius),
 * second factors by the IdP stand-in; MS-CHAPv2, which needs the proxy; the admin UI's flow list.
 */
class ClientProxyTest {
    /**
     * One generator supplies every challenge, peer challenge and padding block below.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    private static int upstream;
    private static int realmId;

    @BeforeAll
    static void up() throws Exception {
        // The upstream and the realm service are started before the server itself, and the realm
        // is added last because each client built by nas() refers to its id.
        upstream = startUpstream();
        startStandIn("timeout=20");
        start();
        realmId = addStandInRealm().getId();
    }

    /** (Re)creates the only client, "nas", with the flow, behind the upstream proxy or not. */
    private static void nas(AuthFlow flow, boolean proxied) throws Exception {
        // Removing any earlier "nas" from the manager's list keeps a single client of that name,
        // whatever flow a previous test left it with.
        RadiusClientManager.getInstance().getRadiusClients().removeIf(c -> "nas".equals(c.getName()));
        addClient("nas", flow, realmId);
        if (proxied) {
            // The proxy is set as a separate update after the client exists; the port is stored as
            // text.
            updateClient("nas", c -> {
                c.setProxyIp("127.0.0.1");
                c.setProxyPort(String.valueOf(upstream));
            });
        }
    }

    @Test
    void passwordCheckedUpstreamThenLocalPapAccept() throws Exception {
        nas(AuthFlow.PASSWORD, true);
        for (String[] user : new String[][]{{"alice", "Alice-pass1"}, {"bob", "Bob-pass1"}}) {
            RadiusPacket accept = pap(user[0], user[1], null);
            assertEquals(RadiusPacket.ACCESS_ACCEPT, accept.getPacketType());
            assertEquals("Access granted", replyMessage(accept));
        }
        RadiusPacket reject = pap("alice", "wrong", null);
        assertEquals(RadiusPacket.ACCESS_REJECT, reject.getPacketType());
        // A relayed upstream Reject carries no State attribute, so state() returns null here.
        assertNull(state(reject), "the upstream's Reject is relayed, not a local one");
    }

    @Test
    void upstreamChallengeRelayedAndItsAnswerForwarded() throws Exception {
        nas(AuthFlow.PASSWORD, true);
        // Erin's password makes the upstream answer with a challenge, which the server passes back
        // unchanged.
        RadiusPacket challenge = pap("erin", "Erin-pass1", null);
        assertEquals(RadiusPacket.ACCESS_CHALLENGE, challenge.getPacketType());
        assertEquals("Enter your upstream token", replyMessage(challenge));
        // The passcode is sent with the challenge's State, so it is forwarded upstream as the
        // answer to that challenge.
        assertEquals(RadiusPacket.ACCESS_ACCEPT, pap("erin", "424242", state(challenge)).getPacketType());
        // A fresh challenge is fetched so the wrong passcode answers a State of its own.
        assertEquals(RadiusPacket.ACCESS_REJECT, pap("erin", "000000", state(pap("erin", "Erin-pass1", null))).getPacketType());
    }

    @Test
    void passwordThenIdpSecondFactor() throws Exception {
        nas(AuthFlow.PASSWORD_SEC, true);
        // The third column is each user's TOTP seed, turned into the current passcode by totp().
        for (String[] user : new String[][]{{"alice", "Alice-pass1", "YAGOVUDEMA4DTBFWBMURHOWYJPEQ2M5E"},
                {"bob", "Bob-pass1", "HVRXS2R7CVUL34MQJMVVHUA5W2XJ66HF"}}) {
            // After the upstream accepts the password, the local flow answers with a challenge;
            // its Reply-Message is the assertion's failure message.
            RadiusPacket menu = pap(user[0], user[1], null);
            assertEquals(RadiusPacket.ACCESS_CHALLENGE, menu.getPacketType(), replyMessage(menu));
            assertEquals(RadiusPacket.ACCESS_ACCEPT, pap(user[0], totp(user[2]), state(menu)).getPacketType());
        }
        // Bob with Alice's password is turned away upstream, so no second-factor challenge is
        // offered.
        assertEquals(RadiusPacket.ACCESS_REJECT, pap("bob", "Alice-pass1", null).getPacketType());
    }

    @Test
    void passwordThenPushAccept() throws Exception {
        nas(AuthFlow.PASSWORD_PUSHACCEPT, true);
        for (String[] user : new String[][]{{"alice", "Alice-pass1"}, {"dave", "Dave-pass1"}}) {
            // pap blocks until the push is answered, so the answer runs on another thread; join
            // rethrows any failure from that thread.
            CompletableFuture<Void> phone = CompletableFuture.runAsync(() -> {
                try {
                    answerPending(user[0], "accept");
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            assertEquals(RadiusPacket.ACCESS_ACCEPT, pap(user[0], user[1], null).getPacketType());
            phone.join();
        }
        assertEquals(RadiusPacket.ACCESS_REJECT, pap("dave", "wrong", null).getPacketType());
    }

    @Test
    void ciscoRequestGetsTheUpstreamAcceptRelayed() throws Exception {
        nas(AuthFlow.PASSWORD, true);
        // The third row has a wrong password: the expected reply is then a Reject with an empty
        // Reply-Message.
        for (String[] user : new String[][]{{"alice", "Alice-pass1"}, {"bob", "Bob-pass1"}, {"bob", "wrong"}}) {
            AccessRequest request = new AccessRequest(user[0], user[1]);
            // Vendor 9, type 1 is the Cisco AV-Pair attribute, here asking for shell privilege
            // level 15.
            request.addAttribute(vsa(9, 1, "shell:priv-lvl=15".getBytes(StandardCharsets.UTF_8)));
            RadiusPacket reply = send(request);
            assertEquals(user[1].equals("wrong") ? "" : "Upstream accepted " + user[0], replyMessage(reply));
            assertEquals(user[1].equals("wrong") ? RadiusPacket.ACCESS_REJECT : RadiusPacket.ACCESS_ACCEPT, reply.getPacketType());
        }
    }

    @Test
    void ciscoAcceptAfterASecondFactorAnswersTheFinalRequest() throws Exception {
        nas(AuthFlow.PASSWORD_SEC, true);
        AccessRequest password = new AccessRequest("bob", "Bob-pass1");
        password.addAttribute(vsa(9, 1, "shell:priv-lvl=15".getBytes(StandardCharsets.UTF_8)));
        RadiusPacket menu = send(password);
        assertEquals(RadiusPacket.ACCESS_CHALLENGE, menu.getPacketType(), replyMessage(menu));
        AccessRequest passcode = new AccessRequest("bob", totp("HVRXS2R7CVUL34MQJMVVHUA5W2XJ66HF"));
        // Attribute 24 is State, taken from the challenge so this request answers it.
        passcode.addAttribute(new RadiusAttribute(24, state(menu)));
        passcode.addAttribute(vsa(9, 1, "shell:priv-lvl=15".getBytes(StandardCharsets.UTF_8)));
        // tinyradius's client takes the reply only when its identifier and authenticator answer this request
        RadiusPacket accept = send(passcode);
        assertEquals(RadiusPacket.ACCESS_ACCEPT, accept.getPacketType());
        assertEquals("Upstream accepted bob", replyMessage(accept));
    }

    @Test
    void msChapV2CheckedUpstreamAndItsAcceptRelayed() throws Exception {
        nas(AuthFlow.PASSWORD, true);
        for (String[] user : new String[][]{{"alice", "Alice-pass1"}, {"bob", "Bob-pass1"}}) {
            RadiusPacket accept = send(msChapV2(user[0], user[1]));
            assertEquals(RadiusPacket.ACCESS_ACCEPT, accept.getPacketType());
            assertEquals("Upstream accepted " + user[0], replyMessage(accept));
            // Sub-type 26 of the Microsoft vendor 311 is MS-CHAP2-Success, which only the upstream
            // can compute, so its presence shows the upstream's Accept was relayed.
            assertNotNull(microsoft(accept, 26), "MS-CHAP2-Success of the upstream");
        }
        RadiusPacket reject = send(msChapV2("bob", "Alice-pass1"));
        assertEquals(RadiusPacket.ACCESS_REJECT, reject.getPacketType());
        // E=691 is the MS-CHAP error code for a failed authentication.
        assertTrue(replyMessage(reject).contains("E=691"), replyMessage(reject));
    }

    @Test
    void msChapV2RefusedWithoutProxyOrForAFlowItDoesNotAllow() throws Exception {
        nas(AuthFlow.PASSWORD, false);
        RadiusPacket refused = send(msChapV2("alice", "Alice-pass1"));
        assertEquals(RadiusPacket.ACCESS_REJECT, refused.getPacketType());
        assertEquals("Invalid configuration", replyMessage(refused));

        nas(AuthFlow.TOTP, true); // not offered with a proxy, but a hand-edited configuration may hold it
        refused = send(msChapV2("alice", "Alice-pass1"));
        assertEquals(RadiusPacket.ACCESS_REJECT, refused.getPacketType());
        assertTrue(replyMessage(refused).contains("is not supported by the protocol mschapv2"), replyMessage(refused));
    }

    @Test
    void expiredPasswordE648LeadsToPasswordChangeForwardedUpstream() throws Exception {
        nas(AuthFlow.PASSWORD, true);
        for (String[] user : new String[][]{{"carol", "Carol-old1"}, {"rita", "Rita-old1"}}) {
            RadiusPacket expired = send(msChapV2(user[0], user[1]));
            assertEquals(RadiusPacket.ACCESS_REJECT, expired.getPacketType());
            // Sub-type 2 is MS-CHAP-Error; ISO_8859_1 maps each byte to one char, so the raw
            // attribute can be searched as text.
            assertTrue(new String(microsoft(expired, 2), StandardCharsets.ISO_8859_1).contains("E=648"));
        }
        // Only carol's change gets a Challenge carrying a success message, while rita's change
        // below is refused with a Reject.
        RadiusPacket changed = send(changePassword("carol", "Carol-old1", "Carol-new2"));
        assertEquals(RadiusPacket.ACCESS_CHALLENGE, changed.getPacketType());
        assertEquals("The password was changed successfully. You will be disconnected now.", replyMessage(changed));
        RadiusPacket refused = send(changePassword("rita", "Rita-old1", "Rita-new2"));
        assertEquals(RadiusPacket.ACCESS_REJECT, refused.getPacketType());
        assertEquals("Password change refused", replyMessage(refused));
    }

    @Test
    void repliesFromUpstreamMatchTheirRequests() throws Exception {
        nas(AuthFlow.PASSWORD, true);
        // A plain socket lets all three requests be in flight before any reply is read, which the
        // harness's one-at-a-time send does not.
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            socket.setSoTimeout(20000);
            Map<Integer, AccessRequest> sent = new HashMap<>();
            for (String[] user : new String[][]{{"alice", "Alice-pass1"}, {"bob", "wrong"}, {"dave", "Dave-pass1"}}) {
                AccessRequest request = new AccessRequest(user[0], user[1]);
                // Attribute 33 is Proxy-State; each request carries its user name there, and the
                // reply must echo it back.
                request.addAttribute(new RadiusAttribute(33, user[0].getBytes(StandardCharsets.UTF_8)));
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // Encoding with SECRET fills in the request authenticator and hides the PAP
                // password.
                request.encodeRequestPacket(bytes, SECRET);
                // Replies are matched by identifier, so this map needs each request to carry a
                // distinct identifier; a repeated one would overwrite an entry.
                sent.put(request.getPacketIdentifier(), request);
                socket.send(new DatagramPacket(bytes.toByteArray(), bytes.size(), InetAddress.getByName("127.0.0.1"), udpPort));
            }
            Map<String, Integer> answers = new HashMap<>();
            for (int i = 0; i < sent.size(); i++) {
                DatagramPacket reply = new DatagramPacket(new byte[4096], 4096);
                socket.receive(reply);
                // Byte 1 of a RADIUS packet is its identifier; masking with 0xff turns the signed
                // byte into the 0–255 key used when sending.
                AccessRequest request = sent.get(reply.getData()[1] & 0xff);
                // Decoding against the matching request checks the reply's authenticator, so a
                // reply paired with the wrong request fails here.
                RadiusPacket answer = RadiusPacket.decodeResponsePacket(
                        new ByteArrayInputStream(reply.getData(), 0, reply.getLength()), SECRET, request);
                answers.put(request.getUserName(), answer.getPacketType());
                assertEquals(request.getUserName(), new String(answer.getAttribute(33).getAttributeData(), StandardCharsets.UTF_8), "Proxy-State echoed");
            }
            assertEquals(Map.of("alice", RadiusPacket.ACCESS_ACCEPT, "bob", RadiusPacket.ACCESS_REJECT,
                    "dave", RadiusPacket.ACCESS_ACCEPT), answers);
        }
    }

    @Test
    void anUpstreamReplyLeftFromAnEndedLoginIsNotTakenForTheNext() throws Exception {
        // The local socket plays the upstream, so the test decides when, and how often, each reply
        // is sent.
        try (DatagramSocket upstream = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            upstream.setSoTimeout(20000);
            nas(AuthFlow.PASSWORD, false);
            updateClient("nas", c -> {
                c.setProxyIp("127.0.0.1");
                c.setProxyPort(String.valueOf(upstream.getLocalPort()));
            });
            // The login runs on another thread, because this thread has to receive its upstream
            // request and answer it.
            CompletableFuture<RadiusPacket> login = papLater("alice", "Alice-pass1");
            DatagramPacket request = answer(upstream, null, RadiusPacket.ACCESS_ACCEPT);
            assertEquals(RadiusPacket.ACCESS_ACCEPT, login.join().getPacketType());
            // The Accept for the finished login is sent a second time, leaving a stale reply on
            // the way to the server.
            answer(upstream, request, RadiusPacket.ACCESS_ACCEPT); // the same answer again, after the login ended
            // Gives the stale Accept time to reach the server before the next login starts.
            Thread.sleep(1500);
            login = papLater("alice", "wrong");
            // The next login's request is received, but for four seconds it gets no reply, so the
            // server has only the stale Accept to read while it waits.
            upstream.receive(request = new DatagramPacket(new byte[4096], 4096));
            Thread.sleep(4000);
            // The Reject must be what decides the login; taking the stale Accept would give
            // ACCESS_ACCEPT here.
            answer(upstream, request, RadiusPacket.ACCESS_REJECT);
            assertEquals(RadiusPacket.ACCESS_REJECT, login.join().getPacketType());
        }
    }

    private static CompletableFuture<RadiusPacket> papLater(String user, String password) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return pap(user, password, null);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Answers the request (or the next one the upstream socket receives) with an empty reply of the type. */
    private static DatagramPacket answer(DatagramSocket upstream, DatagramPacket request, int type) throws Exception {
        // With no request given, the call blocks until the next datagram or the socket's 20-second
        // timeout.
        if (request == null) {
            upstream.receive(request = new DatagramPacket(new byte[4096], 4096));
        }
        // Code, the request's identifier and a length of 20 (0x0014): a reply with no attributes.
        byte[] reply = {(byte) type, request.getData()[1], 0, 20};
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(reply);
        // Bytes 4 to 19 of the request are its authenticator; with the header before it and the
        // secret after it, the MD5 over these gives the Response Authenticator.
        md5.update(request.getData(), 4, 16);
        // digest(secret) adds the secret and finishes, so the reply is the 4-byte header followed
        // by 16 digest bytes.
        reply = concat(reply, md5.digest(SECRET.getBytes(StandardCharsets.UTF_8)));
        upstream.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
        // The request is returned so the caller can answer it again later.
        return request;
    }

    @Test
    void adminUiOffersOnlyTheFlowsAProxyAllows() throws Exception {
        nas(AuthFlow.PASSWORD, true);
        RadiusClient client = RadiusClientManager.getInstance().getRadiusClients().stream()
                .filter(c -> "nas".equals(c.getName())).findFirst().orElseThrow();
        String page = http("GET", "/editClient?id=" + client.getId(), "");
        // With a proxy set, the flow list must offer PASSWORD_SEC and leave out TOTP and CIAM.
        assertTrue(page.contains("value=\"PASSWORD_SEC\"") && !page.contains("value=\"TOTP\"") && !page.contains("value=\"CIAM\""));

        // The form sends the twelve-asterisk mask as the secret and asks for TOTP, a flow the page
        // did not offer.
        String form = "id=" + client.getId() + "&name=nas&ip=127.0.0.1&flow=TOTP&endpointId=" + realmId
                + "&sharedSecret=" + URLEncoder.encode("************", StandardCharsets.UTF_8) + "&proxyIp=127.0.0.1&proxyPort=" + upstream;
        http("POST", "/saveClient", form);
        RadiusClient saved = RadiusClientManager.getInstance().getRadiusClients().stream()
                .filter(c -> "nas".equals(c.getName())).findFirst().orElseThrow();
        // The saved client ends up with PASSWORD_SEC, not the posted TOTP.
        assertEquals(AuthFlow.PASSWORD_SEC, saved.getFlow());
    }

    private static String http(String method, String path, String form) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + httpPort + path))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .method(method, method.equals("GET") ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(form))
                .build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    // ---- MS-CHAPv2 (RFC 2759, RADIUS attributes RFC 2548) ----

    private static RadiusAttribute vsa(int vendor, int type, byte[] value) {
        // The sub-attribute is given the same vendor id as its container before being added.
        VendorSpecificAttribute vsa = new VendorSpecificAttribute(vendor);
        RadiusAttribute sub = new RadiusAttribute(type, value);
        sub.setVendorId(vendor);
        vsa.addSubAttribute(sub);
        return vsa;
    }

    private static byte[] microsoft(RadiusPacket packet, int type) {
        // Attribute 26 is Vendor-Specific; the first Microsoft (311) one holding the sub-type
        // wins, and null means none was found.
        for (Object attribute : packet.getAttributes(26)) {
            VendorSpecificAttribute vsa = (VendorSpecificAttribute) attribute;
            if (vsa.getChildVendorId() == 311 && vsa.getSubAttribute(type) != null) {
                return vsa.getSubAttribute(type).getAttributeData();
            }
        }
        return null;
    }

    /** An Access-Request carrying MS-CHAP-Challenge and MS-CHAP2-Response computed from the password. */
    private static AccessRequest msChapV2(String user, String password) throws Exception {
        // A 16-byte authenticator challenge and a 16-byte peer challenge, both fresh per request.
        byte[] challenge = random(16), peer = random(16);
        AccessRequest request = new AccessRequest();
        request.setUserName(user);
        request.addAttribute(vsa(311, 11, challenge));
        // Sub-type 11 is MS-CHAP-Challenge; sub-type 25, MS-CHAP2-Response, is ident 1, flags 0,
        // peer challenge, 8 reserved zero bytes and the 24-byte NT-Response: 2 + 16 + 8 + 24 = 50
        // bytes.
        request.addAttribute(vsa(311, 25, concat(new byte[]{1, 0}, peer, new byte[8],
                ntResponse(challenge, peer, user, ntHash(password)))));
        return request;
    }

    /** A password change answering E=648: MS-CHAP-Challenge, MS-CHAP2-CPW and the MS-CHAP-NT-Enc-PW parts. */
    private static AccessRequest changePassword(String user, String oldPassword, String newPassword) throws Exception {
        // The response proves the new password: the old and new NT hashes are both needed below.
        byte[] challenge = random(16), peer = random(16), oldHash = ntHash(oldPassword), newHash = ntHash(newPassword);
        byte[] unicode = newPassword.getBytes(StandardCharsets.UTF_16LE);
        // A 516-byte block: random padding, then the UTF-16LE password at its end, then its byte
        // length little-endian; for example "Carol-new2" is 20 bytes, giving 492 padding bytes and
        // a length of 20, 0, 0, 0.
        byte[] block = concat(random(512 - unicode.length), unicode,
                ByteBuffer.allocate(4).putInt(Integer.reverseBytes(unicode.length)).array());
        Cipher rc4 = Cipher.getInstance("ARCFOUR");
        // The block is RC4-encrypted with the old NT hash as key.
        rc4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(oldHash, "ARCFOUR"));
        byte[] encrypted = rc4.doFinal(block);
        // Each half of the old hash is DES-encrypted under seven bytes of the new hash, giving a
        // 16-byte encrypted hash.
        byte[] encryptedHash = concat(des(Arrays.copyOfRange(newHash, 0, 7), Arrays.copyOfRange(oldHash, 0, 8)),
                des(Arrays.copyOfRange(newHash, 7, 14), Arrays.copyOfRange(oldHash, 8, 16)));
        AccessRequest request = new AccessRequest();
        request.setUserName(user);
        request.addAttribute(vsa(311, 11, challenge));
        // Sub-type 27, MS-CHAP2-CPW: code 7, ident 1, encrypted hash, peer challenge, 8 reserved
        // bytes, NT-Response and 2 flag bytes, 68 bytes in all.
        request.addAttribute(vsa(311, 27, concat(new byte[]{7, 1}, encryptedHash, peer, new byte[8],
                ntResponse(challenge, peer, user, newHash), new byte[2])));
        // The 516 encrypted bytes are split into chunks of 243 bytes, 243, 243 and 30, each sent
        // as sub-type 6, MS-CHAP-NT-Enc-PW, with code 6, ident 1 and a two-byte sequence number 1,
        // 2, 3.
        for (int part = 0, from = 0; from < encrypted.length; part++, from += 243) {
            request.addAttribute(vsa(311, 6, concat(new byte[]{6, 1, 0, (byte) (part + 1)},
                    Arrays.copyOfRange(encrypted, from, Math.min(from + 243, encrypted.length)))));
        }
        return request;
    }

    private static byte[] ntResponse(byte[] challenge, byte[] peer, String user, byte[] hash) throws Exception {
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(peer);
        sha1.update(challenge);
        // The challenge hash is the first 8 bytes of SHA-1 over peer challenge, authenticator
        // challenge and user name, in that order.
        byte[] challengeHash = Arrays.copyOf(sha1.digest(user.getBytes(StandardCharsets.US_ASCII)), 8);
        // The 16-byte hash is padded with five zero bytes to 21, three 7-byte DES keys that each
        // encrypt the challenge hash, 24 bytes in all.
        byte[] key = Arrays.copyOf(hash, 21);
        return concat(des(Arrays.copyOfRange(key, 0, 7), challengeHash), des(Arrays.copyOfRange(key, 7, 14), challengeHash),
                des(Arrays.copyOfRange(key, 14, 21), challengeHash));
    }

    private static byte[] ntHash(String password) {
        MD4Digest md4 = new MD4Digest();
        // The NT hash is MD4 over the password as UTF-16LE, 16 bytes.
        byte[] unicode = password.getBytes(StandardCharsets.UTF_16LE);
        md4.update(unicode, 0, unicode.length);
        byte[] hash = new byte[16];
        md4.doFinal(hash, 0);
        return hash;
    }

    /** DES with a 7-byte key spread over 8 bytes (parity bits unused). */
    private static byte[] des(byte[] key7, byte[] block) throws Exception {
        byte[] key = new byte[8];
        for (int i = 0; i < 8; i++) {
            // Each of the 8 key bytes takes its top 7 bits from the 56 key bits in order, the bits
            // of key7[i-1] that are left over followed by the top bits of key7[i]; the lowest bit
            // of each byte is the parity bit, left unused.
            key[i] = (byte) ((i == 0 ? 0 : (key7[i - 1] & 0xff) << (8 - i)) | (i == 7 ? 0 : (key7[i] & 0xff) >>> i));
        }
        // ECB with no padding encrypts the single 8-byte block on its own.
        Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
        return des.doFinal(block);
    }

    private static byte[] random(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }
}
