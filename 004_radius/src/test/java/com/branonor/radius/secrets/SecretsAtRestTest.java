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
import com.branonor.radius.core.IdPAPIEndpoint;
import com.branonor.radius.core.RadiusClient;
import com.branonor.radius.core.RadiusLibFacade;
import com.branonor.radius.core.ServerConfig;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.Properties;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import javax.crypto.Cipher;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.secureauth.standin.StandInServer;
import org.tinyradius.packet.RadiusPacket;

/**
 * Secrets are written encrypted to conf/appliance.radius.properties, read back in clear, migrated
 * from the legacy formats at start, and shown masked in the admin UI.
 */
class SecretsAtRestTest {

    private static final String APP_ID = "standin-app-id-1";
    private static final String APP_KEY = "standin-app-key-1";
    private static final String CIAM_SECRET = "radius-standin-secret";
    private static final String MASK = "************";
    private static final String PROPERTIES = "appliance.radius.properties";
    private static RadiusClient client;
    private static IdPAPIEndpoint realm;
    private static CIAMEndpoint ciam;

    @BeforeAll
    static void start() throws Exception {
        int idpPort = freePort();
        StandInServer.main(new String[]{"idpPort=" + idpPort, "idpHttpPort=-1", "ciamPort=-1", "oidcPort=-1"});
        RadiusHarness.start();
        realm = RadiusHarness.addRealm("127.0.0.1:" + idpPort, "secureauth1", APP_ID, APP_KEY);
        client = RadiusHarness.addClient("nas", AuthFlow.PASSWORD, realm.getId());
        ciam = new CIAMEndpoint("127.0.0.1");
        ciam.setClientId("radius-standin");
        ciam.setClientSecret(CIAM_SECRET);
        CIAMEndpointManager.getInstance().addCiamEndpoint(ciam);
        ServerConfig.getInstance().persistProperties();
    }

    @Test
    void confHoldsNoSecretInClearAndWorksAfterRestart() throws Exception {
        String written = Files.readString(RadiusHarness.conf.resolve(PROPERTIES));
        for (String secret : new String[]{RadiusHarness.SECRET, APP_KEY, CIAM_SECRET}) {
            assertFalse(written.contains(secret), secret + " is written in clear");
        }
        RadiusLibFacade.stopRadiusServer();
        try {
            assertEquals(RadiusPacket.ACCESS_ACCEPT, loginThroughNewProcess(RadiusHarness.conf));
        } finally {
            Application.refreshRadiusServer();
        }
    }

    @Test
    void legacyValuesAreMigratedAtStart() throws Exception {
        Path legacy = Files.createTempDirectory("radius-legacy-conf");
        try (Stream<Path> files = Files.list(RadiusHarness.conf)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                if (Files.isRegularFile(file)) {
                    Files.copy(file, legacy.resolve(file.getFileName()));
                }
            }
        }
        // The legacy key encrypts values with AES after its own text; the keystore is kept under
        // a password derived from it and holds the RSA key of the other legacy values.
        String oldKey = ServerConfig.getServerConfigKey();
        String legacyKey = "bGVnYWN5LXNlcnZlci1jb25maWcta2V5";
        Path jks = legacy.resolve("serverConfigJKS.jks");
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = Files.newInputStream(jks)) {
            store.load(in, DigestUtils.md2Hex(oldKey).toCharArray());
        }
        String alias = ApplianceAuthenticator.getDefaultCertAlias();
        Key privateKey = store.getKey(alias, DigestUtils.md2Hex(oldKey).toCharArray());
        Certificate[] chain = store.getCertificateChain(alias);
        store.setKeyEntry(alias, privateKey, DigestUtils.md2Hex(legacyKey).toCharArray(), chain);
        try (OutputStream out = Files.newOutputStream(jks)) {
            store.store(out, DigestUtils.md2Hex(legacyKey).toCharArray());
        }
        Cipher rsa = Cipher.getInstance("RSA");
        rsa.init(Cipher.ENCRYPT_MODE, chain[0].getPublicKey());
        UnaryOperator<String> legacyRsa = value -> {
            try {
                return Base64.getEncoder().encodeToString(rsa.doFinal(value.getBytes(StandardCharsets.UTF_8)));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        };
        UnaryOperator<String> legacyAes = value -> {
            try {
                return legacyKey + AES.encrypt(legacyKey.toCharArray(), value);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        };
        int port = freeUdpPort();
        Properties properties = load(legacy);
        properties.setProperty("serverConfigKey", legacyKey);
        properties.setProperty("radius.authport", String.valueOf(port));
        properties.setProperty("radius.shared_secret", legacyAes.apply(RadiusHarness.SECRET));
        JsonObject clients = JsonParser.parseString(properties.getProperty("radius.clients")).getAsJsonObject();
        secretOf(clients).addProperty("secret", legacyRsa.apply(RadiusHarness.SECRET));
        properties.setProperty("radius.clients", clients.toString());
        JsonArray realms = JsonParser.parseString(properties.getProperty("idp.apiEndpoints")).getAsJsonArray();
        realms.get(0).getAsJsonObject().addProperty("appId", legacyAes.apply(APP_ID));
        realms.get(0).getAsJsonObject().addProperty("appKey", legacyRsa.apply(APP_KEY));
        properties.setProperty("idp.apiEndpoints", realms.toString());
        JsonArray ciams = JsonParser.parseString(properties.getProperty("ciam.endpoints")).getAsJsonArray();
        ciams.get(0).getAsJsonObject().addProperty("clientSecret", legacyAes.apply(CIAM_SECRET));
        properties.setProperty("ciam.endpoints", ciams.toString());
        try (OutputStream out = Files.newOutputStream(legacy.resolve(PROPERTIES))) {
            properties.store(out, null);
        }

        int udpPort = RadiusHarness.udpPort;
        RadiusHarness.udpPort = port;
        try {
            assertEquals(RadiusPacket.ACCESS_ACCEPT, loginThroughNewProcess(legacy));
        } finally {
            RadiusHarness.udpPort = udpPort;
        }

        Properties migrated = load(legacy);
        JsonObject migratedRealm = JsonParser.parseString(migrated.getProperty("idp.apiEndpoints")).getAsJsonArray().get(0).getAsJsonObject();
        JsonObject migratedCiam = JsonParser.parseString(migrated.getProperty("ciam.endpoints")).getAsJsonArray().get(0).getAsJsonObject();
        assertClear(RadiusHarness.SECRET, migrated.getProperty("radius.shared_secret"));
        assertClear(RadiusHarness.SECRET, secretOf(JsonParser.parseString(migrated.getProperty("radius.clients")).getAsJsonObject()).get("secret").getAsString());
        assertClear(APP_ID, migratedRealm.get("appId").getAsString());
        assertClear(APP_KEY, migratedRealm.get("appKey").getAsString());
        assertClear(CIAM_SECRET, migratedCiam.get("clientSecret").getAsString());
    }

    @Test
    void adminUiShowsMasksAndKeepsTheSecretWhenTheMaskIsPosted() throws Exception {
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
        String[][] fields = {{"radiusSetting.sharedSecret", MASK}, {"radiusSetting.inetPort", String.valueOf(RadiusHarness.udpPort)}};
        for (String[] field : fields) {
            body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(field[0])
                    .append("\"\r\n\r\n").append(field[1]).append("\r\n");
        }
        body.append("--").append(boundary).append("--\r\n");
        http(HttpRequest.newBuilder(uri("configuration")).header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())));

        assertEquals(RadiusHarness.SECRET, ServerConfig.getInstance().getServerConfig("radius.shared_secret"));
        assertEquals(RadiusPacket.ACCESS_ACCEPT, RadiusHarness.pap("alice", "Alice-pass1", null).getPacketType());
    }

    @Test
    void legacyDetectionLeavesBlankNewFormatAndMaskedValues() throws Exception {
        ApplianceAuthenticator authenticator = ApplianceAuthenticator.getInstance();
        String current = authenticator.encrypt(RadiusHarness.SECRET);
        assertFalse(authenticator.isLegacyEncrypted(" "));
        assertFalse(authenticator.isLegacyEncrypted(current));
        assertTrue(authenticator.isLegacyEncrypted(ServerConfig.getServerConfigKey() + AES.encrypt(ServerConfig.getServerConfigKey().toCharArray(), "x")));
        assertEquals(current, authenticator.migrateLegacyValue(current));
        RadiusClient masked = new RadiusClient("127.0.0.2", AuthFlow.PASSWORD);
        masked.setSharedSecret(MASK);
        assertFalse(masked.migrateLegacySharedSecret());
        masked.setSharedSecret("other-secret");
        masked.setSharedSecret(MASK);
        assertEquals("other-secret", masked.printUnmaskedSharedSecret());
    }

    private static void assertClear(String expected, String stored) throws Exception {
        assertTrue(stored.startsWith("ENC2:"), stored + " is not in the current format");
        assertEquals(expected, ApplianceAuthenticator.getInstance().decrypt(stored));
    }

    private static JsonObject secretOf(JsonObject clients) {
        JsonElement first = clients.entrySet().iterator().next().getValue();
        return first.getAsJsonObject().getAsJsonObject("sharedSecret");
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
        Path output = folder.resolve("process.log");
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Dradius.conf.path=" + folder,
                "-Dradius.directory.folder=" + folder, "-Dradius.log.path=" + folder.resolve("logs"),
                Application.class.getName(), "--server.port=0")
                .redirectErrorStream(true).redirectOutput(output.toFile()).start();
        try {
            long end = System.currentTimeMillis() + 90000;
            while (!Files.readString(output).contains("Started Application")) {
                assertTrue(process.isAlive() && System.currentTimeMillis() < end, "the program did not start: " + Files.readString(output));
                Thread.sleep(200);
            }
            return RadiusHarness.pap("alice", "Alice-pass1", null).getPacketType();
        } finally {
            process.destroy();
            process.waitFor();
        }
    }

    private static String http(HttpRequest.Builder request) throws Exception {
        HttpResponse<String> response = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), response.body());
        return response.body();
    }

    private static URI uri(String page) {
        return URI.create("http://127.0.0.1:" + RadiusHarness.httpPort + "/" + page);
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static int freeUdpPort() throws Exception {
        try (DatagramSocket socket = new DatagramSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
