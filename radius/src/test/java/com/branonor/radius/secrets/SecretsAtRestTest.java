/*
 * Starts the server with a client, a realm and a CIAM endpoint, and persists them, so the conf
 * folder holds every kind of secret. The tests scan the written files for secrets in clear, log in
 * through a second JVM on that folder, build a copy of the folder holding legacy AES and RSA
 * values and check that a start rewrites them in the "ENC2:" form, and check that admin pages show
 * a mask that keeps the stored value when posted back. client, realm and ciam are shared across
 * tests, and legacyRsa is set inside the migration test before any RSA-form value is built.
 */
package com.branonor.radius.secrets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.branonor.radius.RadiusHarness;
import com.branonor.radius.core.AES;
import com.branonor.radius.core.Application;
import com.branonor.radius.core.ApplianceAuthenticator;
import com.branonor.radius.core.AuthFlow;
import com.branonor.radius.core.CIAMEndpoint;
import com.branonor.radius.core.CIAMEndpointManager;
import com.branonor.radius.core.IPV4Hostname;
import com.branonor.radius.core.IdPAPIEndpoint;
import com.branonor.radius.core.RadiusClient;
import com.branonor.radius.core.RadiusLibFacade;
import com.branonor.radius.core.ServerConfig;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.Properties;
import java.util.stream.Stream;

import javax.crypto.Cipher;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.tinyradius.packet.RadiusPacket;

/**
 * Secrets are written encrypted to conf/appliance.radius.properties, read back in clear, migrated
 * from the legacy formats at start, and shown masked in the admin UI.
 */
class SecretsAtRestTest {

    private static final String APP_ID = "standin-app-id-1";
    private static final String APP_KEY = "standin-app-key-1";
    private static final String CIAM_SECRET = "radius-standin-secret";
    /**
     * What the admin pages show in place of any secret; posting it back must keep the stored
     * value.
     */
    private static final String MASK = "************";
    private static final String PROPERTIES = "appliance.radius.properties";
    /**
     * Written as serverConfigKey into the legacy copy; the legacy AES values and the keystore
     * password below are both built from this text.
     */
    private static final String LEGACY_KEY = "bGVnYWN5LXNlcnZlci1jb25maWcta2V5";
    /**
     * Encrypts with the public key of the default certificate; set only in
     * legacyValuesAreMigratedAtStart.
     */
    private static Cipher legacyRsa;
    private static RadiusClient client;
    private static IdPAPIEndpoint realm;
    private static CIAMEndpoint ciam;

    @BeforeAll
    static void start() throws Exception {
        RadiusHarness.startStandIn();
        RadiusHarness.start();
        realm = RadiusHarness.addStandInRealm();
        client = RadiusHarness.addClient("nas", AuthFlow.PASSWORD, realm.getId());
        ciam = new CIAMEndpoint("127.0.0.1");
        ciam.setClientId("radius-standin");
        ciam.setClientSecret(CIAM_SECRET);
        CIAMEndpointManager.getInstance().addCiamEndpoint(ciam);
        // Persisting after the CIAM endpoint is added makes the conf files hold all three secrets
        // before any test reads them.
        ServerConfig.getInstance().persistProperties();
    }

    @Test
    void confHoldsNoSecretInClearAndWorksAfterRestart() throws Exception {
        try (Stream<Path> files = Files.list(RadiusHarness.conf)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // ISO_8859_1 turns each byte into one char, so binary files such as the keystore
                // can be searched as text without decoding errors.
                String written = new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
                for (String secret : new String[]{RadiusHarness.SECRET, APP_KEY, CIAM_SECRET}) {
                    assertFalse(written.contains(secret), secret + " is written in clear to " + file);
                }
            }
        }
        // The in-process server is stopped so the new JVM, reading the same conf and port, can
        // serve the login; the finally block starts it again for the other tests.
        RadiusLibFacade.stopRadiusServer();
        try {
            assertEquals(RadiusPacket.ACCESS_ACCEPT, loginThroughNewProcess(RadiusHarness.conf));
        } finally {
            Application.refreshRadiusServer();
        }
    }

    @Test
    void legacyValuesAreMigratedAtStart() throws Exception {
        // Regular files are copied to a new folder, so rewriting them leaves the harness's conf
        // untouched.
        Path legacy = Files.createTempDirectory("radius-legacy-conf");
        try (Stream<Path> files = Files.list(RadiusHarness.conf)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                if (Files.isRegularFile(file)) {
                    Files.copy(file, legacy.resolve(file.getFileName()));
                }
            }
        }
        // Legacy values are AES after the text of the legacy config key, or RSA with the key that the
        // keystore holds under a password derived from that config key.
        String oldPassword = DigestUtils.md2Hex(ServerConfig.getServerConfigKey());
        Path jks = legacy.resolve("serverConfigJKS.jks");
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = Files.newInputStream(jks)) {
            store.load(in, oldPassword.toCharArray());
        }
        String alias = ApplianceAuthenticator.getDefaultCertAlias();
        Certificate[] chain = store.getCertificateChain(alias);
        store.setKeyEntry(alias, store.getKey(alias, oldPassword.toCharArray()), DigestUtils.md2Hex(LEGACY_KEY).toCharArray(), chain);
        try (OutputStream out = Files.newOutputStream(jks)) {
            store.store(out, DigestUtils.md2Hex(LEGACY_KEY).toCharArray());
        }
        legacyRsa = Cipher.getInstance("RSA");
        // Only the public key is needed here; the migrating process needs the private key held in
        // the rekeyed keystore.
        legacyRsa.init(Cipher.ENCRYPT_MODE, chain[0].getPublicKey());
        // A free port for the new JVM, because the in-process server keeps running during this
        // test.
        int port = freeUdpPort();
        Properties properties = load(legacy);
        properties.setProperty("serverConfigKey", LEGACY_KEY);
        properties.setProperty("radius.authport", String.valueOf(port));
        // The server-wide shared secret goes in the AES form; the client secret and app key below
        // use RSA, the app id and CIAM secret AES.
        properties.setProperty("radius.shared_secret", legacy(RadiusHarness.SECRET, false));
        setLegacy(properties, "radius.clients", "secret", RadiusHarness.SECRET, true);
        setLegacy(properties, "idp.apiEndpoints", "appId", APP_ID, false);
        setLegacy(properties, "idp.apiEndpoints", "appKey", APP_KEY, true);
        setLegacy(properties, "ciam.endpoints", "clientSecret", CIAM_SECRET, false);
        try (OutputStream out = Files.newOutputStream(legacy.resolve(PROPERTIES))) {
            properties.store(out, null);
        }

        int udpPort = RadiusHarness.udpPort;
        // pap sends to RadiusHarness.udpPort, so it is pointed at the new process for the login
        // and restored in finally.
        RadiusHarness.udpPort = port;
        try {
            assertEquals(RadiusPacket.ACCESS_ACCEPT, loginThroughNewProcess(legacy));
        } finally {
            RadiusHarness.udpPort = udpPort;
        }

        // Read back after the new process has run, so these are the values its start rewrote.
        Properties migrated = load(legacy);
        assertClear(RadiusHarness.SECRET, migrated.getProperty("radius.shared_secret"));
        assertClear(RadiusHarness.SECRET, stored(migrated, "radius.clients", "secret"));
        assertClear(APP_ID, stored(migrated, "idp.apiEndpoints", "appId"));
        assertClear(APP_KEY, stored(migrated, "idp.apiEndpoints", "appKey"));
        assertClear(CIAM_SECRET, stored(migrated, "ciam.endpoints", "clientSecret"));
    }

    @Test
    void adminUiShowsMasksAndKeepsTheSecretWhenTheMaskIsPosted() throws Exception {
        // Each page is fetched and must show the mask and none of the three secrets.
        for (String page : new String[]{"configuration", "editClient?id=" + client.getId(),
                "editIdPEndpoint?id=" + realm.getId(), "editCiamEndpoint?id=" + ciam.getId()}) {
            String html = http(HttpRequest.newBuilder(uri(page)).GET());
            assertTrue(html.contains(MASK), page + " shows no mask");
            for (String secret : new String[]{RadiusHarness.SECRET, APP_KEY, CIAM_SECRET}) {
                assertFalse(html.contains(secret), page + " shows " + secret);
            }
        }

        String boundary = "----secrets";
        StringBuilder body = new StringBuilder();
        // Posting the mask as the shared secret together with the current port must leave the
        // stored secret as it was.
        String[][] fields = {{"radiusSetting.sharedSecret", MASK}, {"radiusSetting.inetPort", String.valueOf(RadiusHarness.udpPort)}};
        for (String[] field : fields) {
            // Each part is the boundary line, a Content-Disposition header naming the field, a
            // blank line and the value; the closing boundary ends with an extra "--".
            body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(field[0])
                    .append("\"\r\n\r\n").append(field[1]).append("\r\n");
        }
        body.append("--").append(boundary).append("--\r\n");
        http(HttpRequest.newBuilder(uri("configuration")).header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())));

        // Both the stored value and a working login show that the posted mask did not replace the
        // secret.
        assertEquals(RadiusHarness.SECRET, ServerConfig.getInstance().getServerConfig("radius.shared_secret"));
        assertEquals(RadiusPacket.ACCESS_ACCEPT, RadiusHarness.pap("alice", "Alice-pass1", null).getPacketType());
    }

    @Test
    void legacyDetectionLeavesBlankNewFormatAndMaskedValues() throws Exception {
        ApplianceAuthenticator authenticator = ApplianceAuthenticator.getInstance();
        String current = authenticator.encrypt(RadiusHarness.SECRET);
        // A blank value and a value in the current encrypted form are not taken as legacy.
        assertFalse(authenticator.isLegacyEncrypted(" "));
        assertFalse(authenticator.isLegacyEncrypted(current));
        assertTrue(authenticator.isLegacyEncrypted("bGVnYWN5LWNpcGhlcg=="));
        // migrateLegacyValue returns a current-form value unchanged.
        assertEquals(current, authenticator.migrateLegacyValue(current));
        RadiusClient posted = new RadiusClient("127.0.0.2", AuthFlow.PASSWORD);
        posted.setSharedSecret(MASK);
        // A posted mask is not a legacy secret, so nothing is migrated.
        assertFalse(posted.migrateLegacySharedSecret());
    }

    @Test
    void postedMaskKeepsTheStoredSecretAndANewValueReplacesIt() throws Exception {
        RadiusClient posted = new RadiusClient("127.0.0.1", AuthFlow.PASSWORD);
        posted.setSharedSecret(MASK);
        // With the mask posted, the secret is taken over from the stored client; a real value
        // posted next replaces it.
        posted.updateSharedSecretWith(client);
        assertEquals(RadiusHarness.SECRET, posted.printUnmaskedSharedSecret());
        posted.setSharedSecret("new-secret");
        posted.updateSharedSecretWith(client);
        assertEquals("new-secret", posted.printUnmaskedSharedSecret());
        IdPAPIEndpoint endpoint = new IdPAPIEndpoint(new IPV4Hostname("127.0.0.1"));
        endpoint.setAppKey(APP_KEY);
        // Setting the mask after a real key keeps that key; the shared ciam endpoint is checked
        // the same way and keeps CIAM_SECRET.
        endpoint.setAppKey(MASK);
        assertEquals(APP_KEY, endpoint.getAppKey_());
        ciam.setClientSecret(MASK);
        assertEquals(CIAM_SECRET, ciam.getRawClientSecret());
    }

    private static void assertClear(String expected, String stored) throws Exception {
        // "ENC2:" marks the current format; the value must also decrypt back to the expected text.
        assertTrue(stored.startsWith("ENC2:"), stored + " is not in the current format");
        assertEquals(expected, ApplianceAuthenticator.getInstance().decrypt(stored));
    }

    private static String legacy(String value, boolean rsa) throws Exception {
        // The RSA form is the Base64 of the RSA ciphertext; the AES form is the legacy key text
        // followed by AES.encrypt's output.
        return rsa ? Base64.getEncoder().encodeToString(legacyRsa.doFinal(value.getBytes(StandardCharsets.UTF_8)))
                : LEGACY_KEY + AES.encrypt(LEGACY_KEY.toCharArray(), value);
    }

    private static void setLegacy(Properties properties, String key, String field, String value, boolean rsa) throws Exception {
        // The property holds JSON; one field of the chosen entry is replaced and the whole JSON is
        // written back as text.
        JsonElement root = JsonParser.parseString(properties.getProperty(key));
        entry(root).addProperty(field, legacy(value, rsa));
        properties.setProperty(key, root.toString());
    }

    private static String stored(Properties properties, String key, String field) {
        return entry(JsonParser.parseString(properties.getProperty(key))).get(field).getAsString();
    }

    /**
     * The secret of the test client in radius.clients, or the only realm or CIAM endpoint.
     */
    private static JsonObject entry(JsonElement root) {
        // An array property is a list of realms or CIAM endpoints, where the first entry is the
        // only one; an object property maps client ids to clients, and the secret field sits in
        // that client's sharedSecret object.
        return root.isJsonArray() ? root.getAsJsonArray().get(0).getAsJsonObject()
                : root.getAsJsonObject().getAsJsonObject(client.getId().toString()).getAsJsonObject("sharedSecret");
    }

    private static Properties load(Path folder) throws Exception {
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(folder.resolve(PROPERTIES))) {
            properties.load(in);
        }
        return properties;
    }

    /**
     * Starts the program in a new JVM on the given conf folder and logs alice in through it.
     */
    private static int loginThroughNewProcess(Path folder) throws Exception {
        Path logs = Files.createTempDirectory("radius-process");
        Path output = logs.resolve("process.log");
        // The same java binary and classpath as this test, with conf and the directory folder on
        // the given folder and logs in a new temp folder; --server.port=0 lets the web side take
        // any free port.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Dradius.conf.path=" + folder,
                "-Dradius.directory.folder=" + folder, "-Dradius.log.path=" + logs,
                Application.class.getName(), "--server.port=0")
                .redirectErrorStream(true).redirectOutput(output.toFile()).start();
        try {
            long end = System.currentTimeMillis() + 90000;
            // Polls the captured output every 200 ms until the start message appears.
            while (!Files.readString(output).contains("Started Application")) {
                // The check fails, with the output so far, once the process has died or 90 seconds
                // have passed.
                assertTrue(process.isAlive() && System.currentTimeMillis() < end, "the program did not start: " + Files.readString(output));
                Thread.sleep(200);
            }
            return RadiusHarness.pap("alice", "Alice-pass1", null).getPacketType();
        } finally {
            // Waiting for the process to end lets it release its ports before the next login or
            // test.
            process.destroy();
            process.waitFor();
        }
    }

    private static String http(HttpRequest.Builder request) throws Exception {
        HttpResponse<String> response = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
        // Any status but 200 fails the test, with the body as the message.
        assertEquals(200, response.statusCode(), response.body());
        return response.body();
    }

    private static URI uri(String page) {
        return URI.create("http://127.0.0.1:" + RadiusHarness.httpPort + "/" + page);
    }

    private static int freeUdpPort() throws Exception {
        // Port 0 picks a free UDP port; the socket is closed at once so the new process can bind
        // that port.
        try (DatagramSocket socket = new DatagramSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
