package com.branonor.radius.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.branonor.radius.Eapol;
import com.branonor.radius.RadiusHarness;
import com.branonor.radius.core.AuthFlow;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * PEAPv0 with inner EAP-GTC through OpenSSL 3, with Debian's eapol_test against the running program
 * and the stand-in IdP; the server certificate is uploaded on the configuration page.
 */
class PeapGtcTest {
    static String configurationPage;

    @BeforeAll
    static void start() throws Exception {
        RadiusHarness.startStandIn();
        RadiusHarness.start();
        RadiusHarness.addClient("eapol", AuthFlow.PASSWORD, RadiusHarness.addStandInRealm().getId());
        Eapol.makeCerts(1);
        configurationPage = Eapol.uploadServerCert();
    }

    @Test
    void uploadedPkcs12BecomesServerCertificateAndIsExported() throws Exception {
        assertTrue(configurationPage.contains("Subject: radius.test; Issuer: EAP Test CA"), configurationPage);
        String pem = Files.readString(RadiusHarness.conf.resolve("server-cert.pem"));
        assertTrue(Files.readString(RadiusHarness.conf.resolve("server-key.pem")).startsWith("-----BEGIN PRIVATE KEY-----"));
        HttpResponse<String> export = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                        URI.create("http://127.0.0.1:" + RadiusHarness.httpPort + "/exportPeapCert"))
                .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
        assertTrue(pem.startsWith("-----BEGIN CERTIFICATE-----"));
        assertEquals(pem, export.body());
    }

    @Test
    void peapGtcAcceptsGoodPasswordsWithMppeKeysAndRejectsBadOne() throws Exception {
        for (String[] user : new String[][]{{"alice", "Alice-pass1"}, {"bob", "Bob-pass1"}}) {
            String out = Eapol.peap(user[0], user[1]);
            assertTrue(Eapol.succeeded(out), out);
            assertTrue(out.contains("MPPE keys OK: 1  mismatch: 0"), out);
            // EAP-Success carries the identifier of the last response (RFC 3748 4.2)
            assertFalse(out.contains("Workaround for unexpected identifier"), out);
        }
        String out = Eapol.peap("alice", "wrong-password");
        assertFalse(Eapol.succeeded(out), out);
        assertTrue(out.contains("code=3 (Access-Reject)") && out.contains("EAP Failure"), out);
    }

    @Test
    void secondFactorChallengeIsTheNextGtcPrompt() throws Exception {
        RadiusHarness.updateClient("eapol", client -> client.setFlow(AuthFlow.PASSWORD_TOTP));
        try {
            String code = RadiusHarness.totp("YAGOVUDEMA4DTBFWBMURHOWYJPEQ2M5E");
            String out = Eapol.peap("alice", null, "Alice-pass1", code);
            assertTrue(Eapol.succeeded(out), out);
            assertTrue(out.contains("CTRL-REQ-OTP-0:[Enter the passcode from your authenticator app]"), out);
        } finally {
            RadiusHarness.updateClient("eapol", client -> client.setFlow(AuthFlow.PASSWORD));
        }
    }
}
