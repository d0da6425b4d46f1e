/*
 * Exercises EAP-TLS end to end and piece by piece. start() finds a free loopback port, builds
 * certificates for it, runs an `openssl ocsp` responder on it, and starts the program with a CA
 * bundle, CRL revocation and 300-byte fragments for an "eapol" client with EAP-TLS on. The first
 * test drives whole exchanges and reads the peer's log; the others drive EAPSession through proxy
 * SSL sessions or call the packet, identity, EKU and revocation helpers directly. The static ca
 * and crl paths, and the certificate files that cert() reads, exist only after start() has run.
 */
package com.branonor.eap.session;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.branonor.eap.misc.CertAuthHandler;
import com.branonor.eap.misc.RadiusCallbackStatus;
import com.branonor.eap.openssl.ISSLSession;
import com.branonor.eap.openssl.SSLEndpoint;
import com.branonor.eap.openssl.SSLSessionUnix;
import com.branonor.eap.openssl.SSLTypes;
import com.branonor.eap.openssl.SSLWantReadException;
import com.branonor.eap.packet.EAPPacket;
import com.branonor.eap.packet.EAPPacketException;
import com.branonor.eap.session.EapTlsRevocation.Mode;
import com.branonor.radius.Eapol;
import com.branonor.radius.RadiusHarness;
import com.branonor.radius.core.AuthFlow;
import com.branonor.radius.core.ServerConfig;
import com.branonor.radius.server.SARadiusServer;
import com.sun.jna.Pointer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Base64;
import java.util.Deque;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.tinyradius.attribute.RadiusAttribute;
import org.tinyradius.packet.RadiusPacket;

/**
 * EAP-TLS with client certificates through OpenSSL 3 (eapol_test against the running program, IdP
 * stand-in, `openssl ocsp` as loopback responder), then the EAP packet, fragmentation, identity, EKU
 * and revocation rules it rests on.
 */
class EapTlsTest {
    /**
     * Kept only so stop() can end the responder after all tests.
     */
    static Process ocsp;
    static String ca;
    static String crl;

    @BeforeAll
    static void start() throws Exception {
        int ocspPort;
        // Binding port 0 lets the system choose a free port; the socket closes at the end of the
        // try so the responder can bind that same port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ocspPort = socket.getLocalPort();
        }
        // The same port goes to makeCerts and to the responder started below.
        Eapol.makeCerts(ocspPort);
        ca = Eapol.certs.resolve("ca.pem").toString();
        crl = Eapol.certs.resolve("crl.pem").toString();
        // -index names the CA database file, -rsigner and -rkey make the CA sign responses, and
        // -ignore_err keeps the responder serving after a bad request. Relative names resolve in
        // the certificate folder, and all output goes to ocsp.log.
        ocsp = new ProcessBuilder("openssl", "ocsp", "-index", "index.txt", "-port", String.valueOf(ocspPort), "-rsigner", "ca.pem",
                "-rkey", "ca.key", "-CA", "ca.pem", "-ignore_err").directory(Eapol.certs.toFile()).redirectErrorStream(true)
                .redirectOutput(Eapol.certs.resolve("ocsp.log").toFile()).start();
        RadiusHarness.startStandIn();
        // With a 300-byte fragment size, a first fragment is 310 bytes: 4 header, 1 type, 1 flags,
        // a 4-byte total length, then 300 data bytes.
        RadiusHarness.start("radius.eap.tls.clientCaBundlePath=" + ca, "radius.eap.tls.revocation.mode=crl",
                "radius.eap.tls.revocation.crlPath=" + crl, "radius.eap.tls.fragmentSize=300");
        Eapol.uploadServerCert();
        RadiusHarness.addClient("eapol", AuthFlow.PASSWORD, RadiusHarness.addStandInRealm().getId());
        // The client is made with the password flow; EAP-TLS is switched on afterwards for it.
        RadiusHarness.updateClient("eapol", client -> client.setEapTlsEnabled(true));
    }

    @AfterAll
    static void stop() {
        ocsp.destroy();
    }

    @Test
    void eapTlsAcceptsTwoUsersInFragmentsAndRefusesRevokedAndWrongEku() throws Exception {
        // Each user must succeed and match MPPE keys. Flags 0xc0 sets the length-included (0x80)
        // and more-fragments (0x40) bits, so the server really fragmented.
        for (String user : new String[]{"alice", "bob"}) {
            String out = Eapol.tls(user);
            assertTrue(Eapol.succeeded(out), out);
            assertTrue(out.contains("MPPE keys OK: 1  mismatch: 0"), out);
            assertTrue(out.contains("Flags 0xc0"), out);
            // Every TLS packet the peer logs must fit 300 data bytes plus the 10 header bytes.
            Matcher received = Pattern.compile("SSL: Received packet\\(len=(\\d+)\\)").matcher(out);
            while (received.find()) {
                assertTrue(Integer.parseInt(received.group(1)) <= 310, received.group());
            }
        }
        // dave's certificate is revoked in the CRL, and erin's EKU allows only server use.
        assertFalse(Eapol.succeeded(Eapol.tls("dave")));
        assertFalse(Eapol.succeeded(Eapol.tls("erin")));
        // a valid certificate whose identity (mail@example.test) is no user at the IdP
        assertFalse(Eapol.succeeded(Eapol.tls("mail")));
    }

    @Test
    void packetsAreBuiltAndParsedPerRfc3748() throws Exception {
        // Request, id 5, length 6, type 1, one data byte.
        assertArrayEquals(bytes(1, 5, 0, 6, 1, 0), new EAPPacket((byte) 1, (byte) 5, (byte) 1, new byte[]{0}).render());
        // For type 33, render puts five extra bytes between the type and the one data byte, so the
        // length field reads 11.
        assertArrayEquals(bytes(1, 7, 0, 11, 33, 0x80, 3, 0, 2, 0, 1), new EAPPacket((byte) 1, (byte) 7, (byte) 33, new byte[]{1}).render());
        // A Failure keeps only the 4-byte header; the type and data given are not rendered.
        assertArrayEquals(bytes(4, 9, 0, 4), new EAPPacket((byte) 4, (byte) 9, (byte) 0, new byte[0]).render());
        // The constructor refuses a Request whose type is 3, a type that RFC 3748 reserves for
        // Responses (Nak).
        assertThrows(EAPPacketException.class, () -> new EAPPacket((byte) 1, (byte) 1, (byte) 3, new byte[]{25, 13}));

        EAPSession session = session(false);
        // The length field says 9 but only 6 bytes arrive.
        assertThrows(EAPSessionException.class, () -> session.addMessage(bytes(2, 0, 0, 9, 3, 13)));
        // A Request coming from the peer is refused.
        assertThrows(EAPSessionException.class, () -> session.addMessage(bytes(1, 0, 0, 6, 3, 13)));
        // This Nak for type 13 is accepted later by a session that allows EAP-TLS, so here it
        // fails only because EAP-TLS is off.
        assertThrows(EAPSessionException.class, () -> session.addMessage(bytes(2, 0, 0, 6, 3, 13)));
        // From proposals 13 then 25, 13 is skipped while EAP-TLS is disallowed and 25 is chosen;
        // when allowed, 13 wins even listed second.
        assertEquals(25, EAPSession.selectNakType(bytes(2, 1, 0, 7, 3, 13, 25), 5, false));
        assertEquals(13, EAPSession.selectNakType(bytes(2, 1, 0, 7, 3, 25, 13), 5, true));

        // 600 bytes of EAP go into EAP-Message attributes (type 79) of at most 253 data bytes
        // each, 255 less the 2-byte header: 253 + 253 + 94.
        RadiusPacket answer = SARadiusServer.addEapResponse(new RadiusPacket(RadiusPacket.ACCESS_CHALLENGE, 1), new byte[600]);
        assertEquals(Arrays.asList(253, 253, 94), answer.getAttributes(79).stream()
                .map(a -> ((RadiusAttribute) a).getAttributeData().length).toList());
    }

    @Test
    void flightsGoOutInConfiguredFragmentsAndIncomingFragmentsAreAcknowledged() throws Exception {
        Deque<byte[]> flights = new ArrayDeque<>();
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        EAPSession session = session(true);
        // The proxy stands in for the SSL session: writes are collected in written, and each read
        // hands out the next queued flight, or nothing.
        session.setSslSessionForTest((ISSLSession) Proxy.newProxyInstance(ISSLSession.class.getClassLoader(),
                new Class<?>[]{ISSLSession.class}, (proxy, method, args) -> {
                    if (method.getName().equals("writeToBIO")) {
                        written.write((byte[]) args[1], 0, (int) args[2]);
                    } else if (method.getName().equals("readFromBIO")) {
                        byte[] flight = flights.isEmpty() ? new byte[0] : flights.poll();
                        System.arraycopy(flight, 0, (byte[]) args[1], 0, flight.length);
                        return flight.length;
                    }
                    // All other calls return 0 or null so the session sees no error.
                    return method.getReturnType() == int.class ? (Object) 0 : method.getReturnType() == long.class ? (Object) 0L : null;
                }));
        session.addMessage(bytes(2, 0, 0, 6, 3, 13));
        // The Nak for type 13 yields an EAP-TLS Start: id 1, length 6, flags 0x20.
        assertArrayEquals(bytes(1, 1, 0, 6, 13, 0x20), session.nextMessage());

        // TLS data 7,7 from the peer goes to the SSL session; the next read then yields the queued
        // 700-byte flight.
        session.addMessage(bytes(2, 1, 0, 8, 13, 0, 7, 7));
        flights.add(new byte[700]);
        byte[] first = session.nextMessage();
        // First fragment: length 0x0136 = 310, flags 0xc0, total 0x02bc = 700.
        assertArrayEquals(bytes(1, 2, 1, 54, 13, 0xc0, 0, 0, 2, 0xbc), Arrays.copyOf(first, 10));
        assertEquals(310, first.length);
        // An empty Response with flags 0 acknowledges; the next fragment has flags 0x40 and length
        // 0x0132 = 306, carrying 300 more bytes.
        session.addMessage(bytes(2, 2, 0, 6, 13, 0));
        assertArrayEquals(bytes(1, 3, 1, 50, 13, 0x40), Arrays.copyOf(session.nextMessage(), 6));
        session.addMessage(bytes(2, 3, 0, 6, 13, 0));
        // The last fragment carries the remaining 100 bytes, length 106, with no flags.
        assertArrayEquals(bytes(1, 4, 0, 106, 13, 0), Arrays.copyOf(session.nextMessage(), 6));

        // The peer's first fragment announces 3 bytes but sends 2, so the server answers with an
        // empty acknowledgement, id 5.
        session.addMessage(bytes(2, 4, 0, 12, 13, 0xc0, 0, 0, 0, 3, 1, 2));
        assertArrayEquals(bytes(1, 5, 0, 6, 13, 0), session.nextMessage());
        // Cleared so only the reassembled record is checked.
        written.reset();
        // ServerConfig is read again mid-session, so the new size applies to the next flight.
        ServerConfig.getInstance().addOrUpdateConfiguration("radius.eap.tls.fragmentSize", "50");
        try {
            session.addMessage(bytes(2, 5, 0, 7, 13, 0, 3));
            // Both fragments reach the SSL session only once complete, as one 3-byte record.
            assertArrayEquals(bytes(1, 2, 3), written.toByteArray());
            flights.add(new byte[200]);
            // With the size set to 50, the first fragment still carries 128 TLS bytes after its 10
            // header bytes.
            assertEquals(5 + 1 + 4 + 128, session.nextMessage().length);
        } finally {
            // The setting is a shared singleton, so it is restored even if an assertion fails.
            ServerConfig.getInstance().addOrUpdateConfiguration("radius.eap.tls.fragmentSize", "300");
        }
    }

    @Test
    void certificateOfAnUnfinishedHandshakeIsDenied() throws Exception {
        byte[] der = cert("alice").getEncoded();
        EAPSession session = session(true);
        // The callback always approves, so any refusal must come from the unfinished handshake.
        session.setCertCallback((CertAuthHandler) Proxy.newProxyInstance(CertAuthHandler.class.getClassLoader(),
                new Class<?>[]{CertAuthHandler.class}, (proxy, method, args) -> RadiusCallbackStatus.STATUS_SUCCESS));
        session.setSslSessionForTest((ISSLSession) Proxy.newProxyInstance(ISSLSession.class.getClassLoader(),
                new Class<?>[]{ISSLSession.class}, (proxy, method, args) -> switch (method.getName()) {
                    // OpenSSL holds the client's Certificate and waits for its CertificateVerify
                    case "doHandshake" -> throw new SSLWantReadException();
                    // A peer certificate and keying export are available even though the handshake
                    // never completes.
                    case "getPeerCertificateDer" -> der;
                    case "getSession" -> new Pointer(1);
                    case "exportKeying" -> 1;
                    default -> method.getReturnType() == int.class ? (Object) 0 : method.getReturnType() == long.class ? (Object) 0L : null;
                }));
        session.addMessage(bytes(2, 0, 0, 6, 3, 13));
        session.nextMessage();
        // Bytes 22, 3 open a TLS handshake record.
        session.addMessage(bytes(2, 1, 0, 8, 13, 0, 22, 3));
        // The session answers with a Failure, id 2, rather than accepting the waiting certificate.
        assertArrayEquals(bytes(4, 2, 0, 4), session.nextMessage());
    }

    @Test
    void fatalHandshakeErrorIsRaised() throws Exception {
        // erin's certificate is for servers only, so the server's check of it ends the handshake
        SSLSessionUnix ssl = new SSLSessionUnix();
        SSLEndpoint server = new SSLEndpoint();
        SSLEndpoint client = new SSLEndpoint();
        ssl.initSSLContext(server, SSLTypes.SSL_v23, SARadiusServer.CERT_PATH, SARadiusServer.KEY_PATH, SSLTypes.PEM, SSLTypes.PEM, true);
        ssl.enablePeerVerification(server, ca);
        ssl.initSSLObject(server, true, SSLTypes.BIO_MEM, true, false);
        ssl.initSSLContext(client, SSLTypes.SSL_v23, Eapol.certs.resolve("erin.pem").toString(),
                Eapol.certs.resolve("erin.key").toString(), SSLTypes.PEM, SSLTypes.PEM, true);
        ssl.initSSLObject(client, false, SSLTypes.BIO_MEM, true, false);
        // One buffer pumps bytes both ways between the two memory BIOs.
        byte[] buf = new byte[16384];
        IOException failure = assertThrows(IOException.class, () -> {
            // At most five rounds of client then server; the loop relies on the server's check
            // ending it with an IOException first.
            for (int i = 0; i < 5; i++) {
                for (SSLEndpoint[] pair : new SSLEndpoint[][]{{client, server}, {server, client}}) {
                    try {
                        ssl.doHandshake(pair[0], false);
                    } catch (SSLWantReadException e) {
                        // waits for the other side
                    }
                    // Each side's output is drained until a read returns no bytes, then handed to
                    // the other side.
                    for (int n; (n = ssl.readFromBIO(pair[0], buf, buf.length)) > 0; ) {
                        ssl.writeToBIO(pair[1], buf, n);
                    }
                }
            }
        });
        assertTrue(failure.getMessage().startsWith("SSL handshake failed"), failure.getMessage());
    }

    @Test
    void identityIsTakenFromSanUpnThenEmailThenDnsThenCn() {
        assertEquals("alice", EapTlsCertUtil.resolveIdentity(cert("alice")).value);
        assertEquals("mail@example.test", EapTlsCertUtil.resolveIdentity(cert("mail")).value);
        assertEquals("host.example.test", EapTlsCertUtil.resolveIdentity(cert("host")).value);
        assertEquals("bob", EapTlsCertUtil.resolveIdentity(cert("bob")).value);
        // carol's expected name keeps its comma and space exactly.
        assertEquals("Carol, Jr.", EapTlsCertUtil.resolveIdentity(cert("carol")).value);
    }

    @Test
    void clientAuthEkuIsRequired() {
        assertTrue(EapTlsCertUtil.hasClientAuthEku(cert("alice"), true));
        // With the flag true, a server-only certificate and the CA certificate both fail.
        assertFalse(EapTlsCertUtil.hasClientAuthEku(cert("erin"), true));
        assertFalse(EapTlsCertUtil.hasClientAuthEku(cert("ca"), true));
        // With the flag false, the CA certificate passes.
        assertTrue(EapTlsCertUtil.hasClientAuthEku(cert("ca"), false));
    }

    @Test
    void revocationModesDecide() {
        X509Certificate good = cert("alice");
        X509Certificate revoked = cert("dave");
        // Mode OFF lets even a revoked certificate through, without a CRL path.
        assertTrue(EapTlsRevocation.permits(revoked, Mode.OFF, null, ca, false));
        assertTrue(EapTlsRevocation.permits(good, Mode.CRL, crl, ca, false));
        assertFalse(EapTlsRevocation.permits(revoked, Mode.CRL, crl, ca, true));
        // With the CRL file unreadable, the last flag decides: false refuses, true permits. It
        // does not rescue a revoked certificate, as above.
        assertFalse(EapTlsRevocation.permits(good, Mode.CRL, crl + ".missing", ca, false));
        assertTrue(EapTlsRevocation.permits(good, Mode.CRL, crl + ".missing", ca, true));
        // OCSP mode takes no CRL path and asks the running responder.
        assertTrue(EapTlsRevocation.permits(good, Mode.OCSP, null, ca, false));
        assertFalse(EapTlsRevocation.permits(revoked, Mode.OCSP, null, ca, true));
        // Cleared so the combined mode cannot reuse results from the checks above.
        EapTlsRevocation.clearCaches();
        // With no CRL path, only OCSP can tell these two apart.
        assertTrue(EapTlsRevocation.permits(good, Mode.CRL_THEN_OCSP, null, ca, false));
        assertFalse(EapTlsRevocation.permits(revoked, Mode.CRL_THEN_OCSP, null, ca, false));
        // Parsing ignores case and surrounding spaces; an unknown name falls back to OFF.
        assertEquals(Mode.CRL_THEN_OCSP, Mode.parse(" CRL-then-OCSP "));
        assertEquals(Mode.OFF, Mode.parse("crl-only"));
    }

    private static EAPSession session(boolean eapTlsAllowed) {
        EAPSession session = new EAPSession(SARadiusServer.CERT_PATH, SARadiusServer.KEY_PATH, false, "prompt", null, null,
                "/127.0.0.1/tester", false);
        session.setEapTlsAllowed(eapTlsAllowed);
        return session;
    }

    private static X509Certificate cert(String name) {
        // The PEM armour lines are dropped and the MIME decoder skips the line breaks, leaving DER
        // for parse.
        try {
            return EapTlsCertUtil.parse(Base64.getMimeDecoder().decode(
                    Files.readString(Eapol.certs.resolve(name + ".pem")).replaceAll("-----[A-Z ]+-----", "")));
        } catch (IOException e) {
            // Rethrown unchecked so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // Only the low 8 bits are kept, so values such as 0xc0 can be written as ints.
            b[i] = (byte) values[i];
        }
        return b;
    }
}
