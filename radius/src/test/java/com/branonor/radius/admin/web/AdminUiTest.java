/*
 * Drives the admin web pages over real HTTP against one in-process server started once for the
 * class, then checks each job in the saved properties file, in the managers' singletons and
 * sometimes over RADIUS. In @BeforeAll StandInServer is started first so its ports exist, then the
 * application, then one realm whose id most client saves use. Forms go out as url-encoded posts or
 * hand-built multipart bodies through one shared client that keeps cookies and follows redirects,
 * and the outcome is read from the toast paragraph of the page that comes back. All tests share
 * that server and its file, so each adds entities under fresh ids and IPs rather than expecting an
 * empty state; two tests move the RADIUS port and update RadiusHarness.udpPort to match.
 */
package com.branonor.radius.admin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.branonor.radius.RadiusHarness;
import com.branonor.radius.core.CIAMEndpointManager;
import com.branonor.radius.core.IdPEndpointManager;
import com.branonor.radius.core.RadiusClient;
import com.branonor.radius.core.ServerConfig;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.net.CookieManager;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.tinyradius.packet.RadiusPacket;

/**
 * The admin pages of MainController over real HTTP against the running program; each job is checked in
 * conf/appliance.radius.properties.
 */
class AdminUiTest {
    /**
     * The value the pages show in place of a stored secret; posting it back unchanged keeps the
     * stored secret, which several tests check after saving.
     */
    private static final String MASK = "************";
    /**
     * One client for every request: the CookieManager carries the session between calls, and
     * NORMAL redirects mean a post that redirects ends on the final page, whose toast is then
     * read.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().cookieHandler(new CookieManager())
            .followRedirects(HttpClient.Redirect.NORMAL).connectTimeout(Duration.ofSeconds(10)).build();
    /**
     * Id of the realm added at start; used as endpointId by most saved clients.
     */
    private static int realmId;

    @BeforeAll
    static void start() throws Exception {
        // StandInServer must run first because addStandInRealm uses its IdP port.
        RadiusHarness.startStandIn();
        RadiusHarness.start();
        realmId = RadiusHarness.addStandInRealm().getId();
    }

    @Test
    void settingsSavedAndApplied() throws Exception {
        // A UDP port that was free on loopback; the save below moves the RADIUS server onto it.
        int port = freePort();
        // Posts the form as a browser would: the shared secret as the mask, the syslog box ticked
        // together with its "_" marker.
        HttpResponse<String> page = multipart("/configuration", "radiusSetting.sharedSecret", MASK, "radiusSetting.inetPort", "" + port,
                "radiusSetting.syslog", "true", "_radiusSetting.syslog", "on", "radiusSetting.syslogHost", "127.0.0.1",
                "radiusSetting.syslogPort", "5514", "radiusSetting.syslogEntNumber", "32473", "oidcHandlerBaseUrl", "http://127.0.0.1:8099");
        assertEquals("Settings saved.", toast(page));
        assertTrue(page.body().contains("value=\"" + MASK + "\""));
        Properties conf = conf();
        assertEquals("" + port, conf.getProperty("radius.authport"));
        assertEquals("true|127.0.0.1|5514|32473|http://127.0.0.1:8099", String.join("|", conf.getProperty("syslog"),
                conf.getProperty("syslogHost"), conf.getProperty("syslogPort"), conf.getProperty("syslogEntNumber"), conf.getProperty("oidc.handler.base.url")));
        // Posting the mask left the stored shared secret at SECRET.
        assertEquals(RadiusHarness.SECRET, ServerConfig.getInstance().getServerConfig("radius.shared_secret"));
        // The live server socket moved to the new port; udpPort is updated so later RADIUS sends
        // in this JVM reach it.
        assertEquals(port, ServerConfig.getInstance().getServerSocket().getLocalPort());
        RadiusHarness.udpPort = port;
        // The connection check against StandInServer's OIDC port answers 200.
        assertEquals(200, get("/testOidcConnection?url=http://127.0.0.1:" + RadiusHarness.oidcPort).statusCode());

        // an unticked box posts only its marker
        multipart("/configuration", "radiusSetting.sharedSecret", MASK, "radiusSetting.inetPort", "" + port, "_radiusSetting.syslog", "on");
        // With only the marker posted the saved syslog value becomes false.
        assertEquals("false", conf().getProperty("syslog"));
    }

    @Test
    void adminChangesRefusedWithoutSharedSecret() throws Exception {
        // Snapshot of the saved clients, to show below that no refused request changed them.
        String clients = conf().getProperty("radius.clients");
        // The secret is blanked in the configuration directly; every admin job below is then
        // refused with the same toast, and the config export answers 500.
        ServerConfig.getInstance().addOrUpdateConfiguration("radius.shared_secret", "");
        try {
            assertTrue(get("/configuration").body().contains("Set the shared secret first"));
            String refused = "Shared secret must be set prior to any config";
            assertEquals(refused, toast(get("/addClient")));
            assertEquals(refused, toast(post("/saveClient", "name", "x", "ip", "10.30.0.1", "flow", "PASSWORD", "endpointId", "" + realmId)));
            assertEquals(refused, toast(get("/addIdPEndpoint")));
            assertEquals(refused, toast(get("/addCiamEndpoint")));
            assertEquals(500, post("/exportServerConfig").statusCode());
            assertEquals(clients, conf().getProperty("radius.clients"));
        } finally {
            // Runs even when an assertion fails, persisting the settings object so the blanked
            // secret does not stay for the other tests sharing this server.
            ServerConfig.getInstance().getRadiusSetting().persistSettings();
        }
    }

    @Test
    void clientsAddEditDisableEnableRemove() throws Exception {
        // newId reads the id the add page pre-fills; saving under a new id gives "Client added.",
        // saving again under the same id gives "Client saved.".
        String a = newId("/addClient");
        assertEquals("Client added.", toast(saveClient(a, "nas-a", "127.0.0.1", "PASSWORD", realmId, "sharedSecret", RadiusHarness.SECRET)));
        // A PAP request from loopback is accepted at once through the client just added, without a
        // restart.
        assertEquals(RadiusPacket.ACCESS_ACCEPT, RadiusHarness.pap("alice", "Alice-pass1", null).getPacketType());
        String b = newId("/addClient");
        assertNotEquals(a, b);
        // The second client covers a CIDR range and posts eapTlsEnabled, which the edit page must
        // show checked.
        assertEquals("Client added.", toast(saveClient(b, "nas-b", "10.9.0.0/16", "PASSWORD_SEC", realmId, "eapTlsEnabled", "true")));
        assertTrue(client(b).get("eapTlsEnabled").getAsBoolean());
        assertTrue(get("/editClient?id=" + b).body().contains("name=\"eapTlsEnabled\" value=\"true\" checked"));

        assertTrue(get("/editClient?id=" + a).body().contains("name=\"sharedSecret\" value=\"" + MASK + "\""));
        // The mask posted as shared secret keeps the stored one, checked through the unmasked
        // value.
        assertEquals("Client saved.", toast(saveClient(a, "nas-a2", "127.0.0.1", "PASSWORD", realmId, "sharedSecret", MASK)));
        assertEquals("nas-a2", client(a).get("name").getAsString());
        assertEquals(RadiusHarness.SECRET, RadiusClient.getById(RadiusClient.class, Integer.parseInt(a)).printUnmaskedSharedSecret());

        // Each toggle is checked in the file, not only in the toast.
        assertEquals("Client disabled.", toast(get("/disableClient?id=" + a)));
        assertFalse(client(a).get("enabled").getAsBoolean());
        assertEquals("Client enabled.", toast(get("/enableClient?id=" + a)));
        assertTrue(client(a).get("enabled").getAsBoolean());
        assertEquals("Client deleted.", toast(get("/removeClient?id=" + b)));
        assertFalse(clients().has(b));
        String list = get("/listClients").body();
        assertTrue(list.contains("nas-a2") && !list.contains("nas-b"));
    }

    @Test
    void clientSaveRules() throws Exception {
        String c = newId("/addClient");
        assertEquals("Client added.", toast(saveClient(c, "nas-c", "10.20.0.1", "PASSWORD", realmId)));
        String ciam = newId("/addCiamEndpoint");
        saveCiam(ciam, "8443", "secret-r");
        // Every invalid save below must leave this JSON unchanged.
        String before = conf().getProperty("radius.clients");
        // 300 is not a valid octet.
        assertEquals("Invalid IP for Radius Client.", toast(saveClient(c, "nas-c", "10.20.0.300", "PASSWORD", realmId)));
        // A second client for an IP that already has one, with no identifier attributes, is
        // refused.
        assertEquals("A client already exists for the IP.", toast(saveClient(newId("/addClient"), "dup", "10.20.0.1", "PASSWORD", realmId)));
        // Flow and endpoint kind must match both ways, and OIDC needs a realm with an OIDC client
        // id; the realm used has none.
        assertEquals("CIAM Flow only works with CIAM endpoints. Please select a valid CIAM endpoint.",
                toast(saveClient(newId("/addClient"), "x", "10.20.0.2", "CIAM", realmId)));
        assertEquals("For OIDC your IdP realm needs to have a OIDC Client ID setup.",
                toast(saveClient(newId("/addClient"), "x", "10.20.0.2", "OIDC", realmId)));
        assertEquals("CIAM Endpoints only work with CIAM workflow. Please try again with CIAM workflow.",
                toast(saveClient(newId("/addClient"), "x", "10.20.0.2", "PASSWORD", Integer.parseInt(ciam))));
        assertEquals(before, conf().getProperty("radius.clients"));

        // the same IP with other identifiers is another client
        String d = newId("/addClient");
        assertEquals("Client added.", toast(saveClient(d, "nas-d", "10.20.0.1", "PASSWORD", realmId,
                "acceptIdentifierAttributes[0].idpFieldName", "NAS-Identifier", "acceptIdentifierAttributes[0].attributeValue", "d")));
        // a rejected edit leaves the listed client to the enable/disable links
        saveClient(d, "nas-d", "10.20.0.300", "PASSWORD", realmId);
        assertEquals("Client disabled.", toast(get("/disableClient?id=" + d)));
        assertFalse(client(d).get("enabled").getAsBoolean());

        // behind a proxy only the flows the proxy can serve are offered and kept
        String p = newId("/addClient");
        // With proxyIp and proxyPort set, TOTP is saved as PASSWORD_SEC, and the edit page offers
        // PASSWORD but not TOTP.
        assertEquals("Client added.", toast(saveClient(p, "nas-p", "10.21.0.1", "TOTP", realmId, "proxyIp", "127.0.0.1", "proxyPort", "1812")));
        assertEquals("PASSWORD_SEC", client(p).get("flow").getAsString());
        String edit = get("/editClient?id=" + p).body();
        assertTrue(edit.contains("value=\"PASSWORD\"") && !edit.contains("value=\"TOTP\""));
    }

    @Test
    void clientAttributeRows() throws Exception {
        // Starts from the fields the add page would post; each button below posts the current form
        // plus that button name, and the returned page is parsed again, so rows pile up: two
        // identifier rows and one of each other kind.
        Map<String, String> form = fields(get("/addClient").body());
        String id = form.get("id");
        form.putAll(Map.of("name", "nas-rows", "ip", "10.22.0.1", "flow", "PASSWORD", "endpointId", "" + realmId));
        for (String button : List.of("addIdentifierRow", "addIdentifierRow", "addStandardRow", "addVendorRow", "addVendorStaticRow")) {
            form = fields(post("/saveClient", with(form, button, "1")).body());
        }
        assertEquals(2, count(form, "acceptIdentifierAttributes\\[\\d+\\]\\.idpFieldName"));
        // deleteIdentifierRow with 0 removes the row at index 0, leaving one.
        form = fields(post("/saveClient", with(form, "deleteIdentifierRow", "0")).body());
        assertEquals(1, count(form, "acceptIdentifierAttributes\\[\\d+\\]\\.idpFieldName"));
        assertEquals(1, count(form, "acceptStandardAttributes\\[\\d+\\]\\.idpFieldName"));
        assertEquals(1, count(form, "acceptCustomAttributes\\[\\d+\\]\\.idpFieldName"));
        assertEquals(1, count(form, "acceptCustomStaticAttributes\\[\\d+\\]\\.idpFieldName"));

        // Fills every row and posts with no button, which saves the client under the same id.
        assertEquals("Client added.", toast(post("/saveClient", with(form, "acceptIdentifierAttributes[0].idpFieldName", "NAS-Identifier",
                "acceptIdentifierAttributes[0].attributeValue", "rows", "acceptStandardAttributes[0].idpFieldName", "Department",
                "acceptStandardAttributes[0].radiusAttributeName", "Filter-Id", "acceptCustomAttributes[0].idpFieldName", "Group",
                "acceptCustomAttributes[0].radiusVendorId", "9", "acceptCustomAttributes[0].radiusAttributeId", "1",
                "acceptCustomStaticAttributes[0].idpFieldName", "shell:priv-lvl=15", "acceptCustomStaticAttributes[0].radiusVendorId", "9",
                "acceptCustomStaticAttributes[0].radiusAttributeId", "1"))));
        JsonObject saved = client(id);
        assertEquals("rows", saved.getAsJsonArray("acceptIdentifierAttributes").get(0).getAsJsonObject().get("attributeValue").getAsString());
        assertEquals("Filter-Id", saved.getAsJsonArray("acceptStandardAttributes").get(0).getAsJsonObject().get("radiusAttributeName").getAsString());
        assertEquals(9, saved.getAsJsonArray("acceptCustomAttributes").get(0).getAsJsonObject().get("radiusVendorId").getAsInt());
        // A row from the static list is saved with staticValue true.
        assertTrue(saved.getAsJsonArray("acceptCustomStaticAttributes").get(0).getAsJsonObject().get("staticValue").getAsBoolean());
    }

    @Test
    void realms() throws Exception {
        // Each add page pre-fills a different id.
        String r1 = newId("/addIdPEndpoint");
        assertEquals("Realm added.", toast(saveRealm(r1, "secureauth2", "standin-app-key-1")));
        String r2 = newId("/addIdPEndpoint");
        assertNotEquals(r1, r2);
        assertEquals("Realm added.", toast(saveRealm(r2, "realm-two", "key-two")));
        assertTrue(conf().getProperty("idp.apiEndpoints").contains("realm-two"));
        assertTrue(get("/editIdPEndpoint?id=" + r1).body().contains("name=\"appKey\" value=\"" + MASK + "\""));
        // Posting the mask keeps the stored app key.
        assertEquals("Realm saved.", toast(saveRealm(r1, "secureauth2", MASK)));
        assertEquals("standin-app-key-1", IdPEndpointManager.getInstance().getIdPAPIEndpointById(Integer.parseInt(r1)).getAppKey_());

        assertEquals("Client added.", toast(saveClient(newId("/addClient"), "nas-r", "10.23.0.1", "PASSWORD", Integer.parseInt(r1))));
        // A realm used by a client can be neither disabled nor removed, and stays in the file; the
        // unused one toggles and is deleted.
        assertEquals("Cannot disable realms being used.", toast(get("/disableIdPEndpoint?id=" + r1)));
        assertEquals("Cannot remove realms being used.", toast(get("/removeIdPEndpoint?id=" + r1)));
        assertTrue(conf().getProperty("idp.apiEndpoints").contains("secureauth2"));
        assertEquals("Realm disabled.", toast(get("/disableIdPEndpoint?id=" + r2)));
        assertTrue(realmJson(r2).contains("\"enabled\":false"));
        assertEquals("Realm enabled.", toast(get("/enableIdPEndpoint?id=" + r2)));
        assertTrue(realmJson(r2).contains("\"enabled\":true"));
        assertEquals("Realm deleted.", toast(get("/removeIdPEndpoint?id=" + r2)));
        assertFalse(conf().getProperty("idp.apiEndpoints").contains("realm-two"));
    }

    @Test
    void ciamEndpoints() throws Exception {
        String e1 = newId("/addCiamEndpoint");
        assertEquals("CIAM Endpoint added.", toast(saveCiam(e1, "9443", "secret-1")));
        String e2 = newId("/addCiamEndpoint");
        assertNotEquals(e1, e2);
        assertEquals("CIAM Endpoint added.", toast(saveCiam(e2, "9444", "secret-2")));
        assertTrue(get("/editCiamEndpoint?id=" + e1).body().contains("name=\"clientSecret\" value=\"" + MASK + "\""));
        // The edit changes the port while the masked secret keeps the stored one.
        assertEquals("CIAM Endpoint saved.", toast(saveCiam(e1, "9445", MASK)));
        assertEquals("secret-1", CIAMEndpointManager.getInstance().getCiamEndpointById(Integer.parseInt(e1)).getRawClientSecret());
        assertTrue(conf().getProperty("ciam.endpoints").contains("\"port\":9445"));

        String c = newId("/addClient");
        assertEquals("Client added.", toast(saveClient(c, "nas-ciam", "10.24.0.1", "CIAM", Integer.parseInt(e1))));
        // Only the endpoint used by a client is refused.
        assertEquals("Cannot disable CIAM endpoint because a RADIUS client is still using it.", toast(get("/disableCiamEndpoint?id=" + e1)));
        assertEquals("CIAM Endpoint disabled.", toast(get("/disableCiamEndpoint?id=" + e2)));
        assertEquals("CIAM Endpoint enabled.", toast(get("/enableCiamEndpoint?id=" + e2)));
        assertEquals("CIAM Endpoint deleted.", toast(get("/removeCiamEndpoint?id=" + e2)));
        assertFalse(conf().getProperty("ciam.endpoints").contains("9444"));
        // with no CIAM endpoint left the client is disabled and cannot be enabled again
        Matcher remove = Pattern.compile("removeCiamEndpoint\\?id=(\\d+)").matcher(get("/listCiamEndpoints").body());
        while (remove.find()) {
            assertEquals("CIAM Endpoint deleted.", toast(get("/removeCiamEndpoint?id=" + remove.group(1))));
        }
        assertFalse(client(c).get("enabled").getAsBoolean());
        assertEquals("Cannot enable client without Realm set.", toast(get("/enableClient?id=" + c)));
    }

    @Test
    void serverCertificateUploadAndExport() throws Exception {
        Path p12 = Files.createTempDirectory("p12").resolve("server.p12");
        // keytool from the running JDK makes a self-signed RSA key pair valid 2 days in a PKCS12
        // store with password changeit.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "radius",
                "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=radius.ui.test", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", p12.toString(), "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        assertEquals(0, keytool.waitFor());

        // An empty file part gives 500 with the message on the error page.
        HttpResponse<String> empty = multipart("/peapConfig", "file", new byte[0], "pfxPassword", "changeit");
        assertEquals(500, empty.statusCode());
        assertTrue(empty.body().contains("File cannot be empty."));

        HttpResponse<String> page = multipart("/peapConfig", "file", Files.readAllBytes(p12), "pfxPassword", "changeit");
        assertTrue(page.body().contains("Subject: radius.ui.test; Issuer: radius.ui.test"));
        // The alias saved is the subject and issuer text, and the certificate is written to
        // server-cert.pem in the conf folder.
        assertEquals("Subject: radius.ui.test; Issuer: radius.ui.test", conf().getProperty("serverCertAlias"));
        String pem = Files.readString(RadiusHarness.conf.resolve("server-cert.pem"));

        HttpResponse<String> export = post("/exportPeapCert");
        assertEquals("attachment; filename=radiusServerCertificate.pem", export.headers().firstValue("Content-Disposition").orElse(""));
        // The exported attachment is exactly that file.
        assertEquals(pem, export.body());
        assertTrue(pem.startsWith("-----BEGIN CERTIFICATE-----"));
    }

    @Test
    void exportImportOnAnotherConfFolder() throws Exception {
        String id = newId("/addClient");
        assertEquals("Client added.", toast(saveClient(id, "nas-export", "10.25.0.1", "PASSWORD", realmId, "sharedSecret", "export-secret")));
        String ciam = newId("/addCiamEndpoint");
        saveCiam(ciam, "9446", "ciam-export-secret");
        HttpResponse<String> export = post("/exportServerConfig", "password", "move-it");
        assertEquals("attachment; filename=defaultRadiusExport.cfg", export.headers().firstValue("Content-Disposition").orElse(""));
        // Split into at most three parts: two comment lines and the rest, in which the client name
        // must not appear as plain text.
        String[] lines = export.body().split("\n", 3);
        assertEquals("#Runtime update", lines[0]);
        assertTrue(lines[1].startsWith("#") && !lines[2].contains("nas-export"));
        // the import below takes the exported RADIUS port on this machine: this program moves off it
        RadiusHarness.udpPort = freePort();
        // Saving the configuration with the new port moves this server off the exported port.
        multipart("/configuration", "radiusSetting.sharedSecret", MASK, "radiusSetting.inetPort", "" + RadiusHarness.udpPort);

        // A second application in a child JVM, same classpath, with its own conf folder, working
        // directory and HTTP port; its output goes to child.log.
        Path other = Files.createTempDirectory("radius-conf-import");
        int httpPort = freeTcpPort();
        Files.writeString(other.resolve("appliance.radius.properties"), "radius.authport=" + freePort() + "\n");
        Process child = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Dradius.conf.path=" + other, "-Dradius.directory.folder=" + other,
                "com.branonor.radius.core.Application", "--server.port=" + httpPort)
                .directory(other.toFile()).redirectErrorStream(true).redirectOutput(other.resolve("child.log").toFile()).start();
        try {
            String base = "http://127.0.0.1:" + httpPort;
            // Waits up to 240 × 500 ms, 120 s, for /alive; if it never answers the requests below
            // fail instead.
            for (int i = 0; i < 240 && !alive(base); i++) {
                Thread.sleep(500);
            }
            // the export holds no key: only the password it was made with opens it
            assertEquals(500, multipart(base + "/importServerConfig", "file", export.body().getBytes(StandardCharsets.UTF_8)).statusCode());
            assertEquals(200, multipart(base + "/importServerConfig", "file", export.body().getBytes(StandardCharsets.UTF_8), "password", "move-it").statusCode());
            // After the import the child lists the client, realm and CIAM endpoint; its file holds
            // the client and realm address, no plain CIAM secret, and a non-empty shared secret.
            assertTrue(get(base + "/listClients").body().contains("nas-export"));
            assertTrue(get(base + "/listEndpoints").body().contains("secureauth1"));
            assertTrue(get(base + "/listCiamEndpoints").body().contains("9446"));
            Properties imported = new Properties();
            imported.load(new StringReader(Files.readString(other.resolve("appliance.radius.properties"))));
            assertTrue(imported.getProperty("radius.clients").contains("nas-export"));
            assertTrue(imported.getProperty("idp.apiEndpoints").contains("127.0.0.1:" + RadiusHarness.idpPort));
            assertFalse(imported.getProperty("ciam.endpoints").contains("ciam-export-secret"));
            assertFalse(imported.getProperty("radius.shared_secret", "").isEmpty());
        } finally {
            // Destroyed and awaited so the child is gone before other tests run.
            child.destroy();
            child.waitFor();
        }
    }

    @Test
    void aliveAndErrorPage() throws Exception {
        HttpResponse<String> alive = get("/alive");
        assertEquals(200, alive.statusCode());
        // /alive answers 200 with an empty body.
        assertEquals("", alive.body());
        // A multipart post without a file part gets the error page with status 500.
        HttpResponse<String> error = multipart("/importServerConfig", "x", "y");
        assertEquals(500, error.statusCode());
        assertTrue(error.body().contains("<h1>Error</h1>") && error.body().contains("Server config file not found"));
    }

    /**
     * Fixed fields are enabled, name, ip, flow, endpointId and ipRadiusAttribute; the extra pairs
     * are appended, so a name given again is sent twice.
     */
    private static HttpResponse<String> saveClient(String id, String name, String ip, String flow, int endpointId, String... more) throws Exception {
        return post("/saveClient", concat(List.of("id", id, "enabled", "true", "name", name, "ip", ip, "flow", flow,
                "endpointId", "" + endpointId, "ipRadiusAttribute", "Calling-Station-Id"), more));
    }

    private static HttpResponse<String> saveRealm(String id, String realm, String appKey) throws Exception {
        return post("/saveIdPEndpoint", "id", id, "enabled", "true", "address", "127.0.0.1:" + RadiusHarness.idpPort, "backupAddress", "",
                "realm", realm, "appId", "standin-app-id-1", "appKey", appKey, "oidcClientId", "");
    }

    private static HttpResponse<String> saveCiam(String id, String port, String secret) throws Exception {
        return post("/saveCiamEndpoint", "id", id, "enabled", "true", "address", "127.0.0.1", "port", port, "tenant", "Default",
                "workspace", "Default", "clientId", "standin-client", "clientSecret", secret);
    }

    /**
     * The page is the assertion message, so a missing id field shows what was returned.
     */
    static String newId(String addPage) throws Exception {
        String page = get(addPage).body();
        Matcher m = Pattern.compile("name=\"id\" value=\"(\\d+)\"").matcher(page);
        assertTrue(m.find(), page);
        return m.group(1);
    }

    private static String toast(HttpResponse<String> page) {
        // Non-greedy, so it stops at the first closing paragraph; null when the page has no toast.
        Matcher m = Pattern.compile("<p class=\"toast\">(.*?)</p>").matcher(page.body());
        return m.find() ? m.group(1) : null;
    }

    /** What a browser posts from the page's inputs (boxes left out) and selects. */
    private static Map<String, String> fields(String page) {
        // Named inputs are kept unless the name starts with "_" or the type is checkbox; a missing
        // value becomes "".
        Map<String, String> form = new LinkedHashMap<>();
        Matcher input = Pattern.compile("<input ([^>]*)>").matcher(page);
        while (input.find()) {
            String name = attr(input.group(1), "name");
            if (name != null && !name.startsWith("_") && !"checkbox".equals(attr(input.group(1), "type"))) {
                form.put(name, Objects.requireNonNullElse(attr(input.group(1), "value"), ""));
            }
        }
        // Only selects whose tag is exactly <select name="..."> match. The first option is the
        // default and a later option marked selected replaces it, e.g. A, B selected, C gives B; a
        // select with no options puts null.
        Matcher select = Pattern.compile("<select name=\"([^\"]+)\">(.*?)</select>", Pattern.DOTALL).matcher(page);
        while (select.find()) {
            Matcher option = Pattern.compile("<option value=\"([^\"]*)\"( selected)?").matcher(select.group(2));
            String value = option.find() ? option.group(1) : null;
            while (option.find()) {
                value = option.group(2) != null ? option.group(1) : value;
            }
            form.put(select.group(1), value);
        }
        return form;
    }

    private static String attr(String attributes, String name) {
        // The name must start the attribute text or follow a space, so "name" does not match
        // inside "data-name"; only double-quoted values are read.
        Matcher m = Pattern.compile("(?:^| )" + name + "=\"([^\"]*)\"").matcher(attributes);
        return m.find() ? m.group(1) : null;
    }

    private static long count(Map<String, String> form, String nameRegex) {
        // String.matches needs the whole name to match the regex.
        return form.keySet().stream().filter(n -> n.matches(nameRegex)).count();
    }

    private static String[] with(Map<String, String> form, String... more) {
        // Copies the form and adds or replaces pairs; a replaced key keeps its place in the
        // LinkedHashMap. The result is flattened to name, value, name, value for post.
        Map<String, String> all = new LinkedHashMap<>(form);
        for (int i = 0; i < more.length; i += 2) {
            all.put(more[i], more[i + 1]);
        }
        return all.entrySet().stream().flatMap(e -> Stream.of(e.getKey(), e.getValue())).toArray(String[]::new);
    }

    private static String[] concat(List<String> form, String... more) {
        // Unlike with, duplicates are kept and sent as separate fields.
        List<String> all = new ArrayList<>(form);
        all.addAll(List.of(more));
        return all.toArray(new String[0]);
    }

    static Properties conf() throws Exception {
        Properties p = new Properties();
        // Read from disk on each call, so it shows the latest persist.
        p.load(new StringReader(Files.readString(RadiusHarness.conf.resolve("appliance.radius.properties"))));
        return p;
    }

    private static JsonObject clients() throws Exception {
        // radius.clients holds a JSON object keyed by client id.
        return JsonParser.parseString(conf().getProperty("radius.clients")).getAsJsonObject();
    }

    private static JsonObject client(String id) throws Exception {
        // Null when no client has that id.
        return clients().getAsJsonObject(id);
    }

    private static String realmJson(String id) throws Exception {
        // idp.apiEndpoints holds a JSON array; ids are compared as strings, and "" comes back when
        // none matches.
        for (var e : JsonParser.parseString(conf().getProperty("idp.apiEndpoints")).getAsJsonArray()) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                return e.toString();
            }
        }
        return "";
    }

    private static String url(String path) {
        // Full URLs pass through, as for the child server; paths go to this server's httpPort.
        return path.startsWith("http") ? path : "http://127.0.0.1:" + RadiusHarness.httpPort + path;
    }

    private static boolean alive(String base) {
        try {
            return get(base + "/alive").statusCode() == 200;
        } catch (Exception e) {
            return false;
        }
    }

    static HttpResponse<String> get(String path) throws Exception {
        // 60 s timeout per request.
        return HTTP.send(HttpRequest.newBuilder(URI.create(url(path))).timeout(Duration.ofSeconds(60)).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static HttpResponse<String> post(String path, String... form) throws Exception {
        StringBuilder body = new StringBuilder();
        // Each name and value is url-encoded and pairs are joined with "&" in the order given,
        // duplicates included.
        for (int i = 0; i < form.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(URLEncoder.encode(form[i], StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
        }
        return HTTP.send(HttpRequest.newBuilder(URI.create(url(path))).timeout(Duration.ofSeconds(60))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** A multipart/form-data POST; a byte[] value is sent as a file part. */
    static HttpResponse<String> multipart(String path, Object... parts) throws Exception {
        // One fixed boundary for every body.
        String boundary = "----adminuitest";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < parts.length; i += 2) {
            // A byte[] value becomes a file part named "upload" with type
            // application/octet-stream; any other value is sent as its text.
            String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + parts[i] + "\""
                    + (parts[i + 1] instanceof byte[] ? "; filename=\"upload\"\r\nContent-Type: application/octet-stream" : "") + "\r\n\r\n";
            body.writeBytes(head.getBytes(StandardCharsets.UTF_8));
            body.writeBytes(parts[i + 1] instanceof byte[] bytes ? bytes : parts[i + 1].toString().getBytes(StandardCharsets.UTF_8));
            body.writeBytes("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        // The closing delimiter ends in "--" after the last part.
        body.writeBytes(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return HTTP.send(HttpRequest.newBuilder(URI.create(url(path))).timeout(Duration.ofSeconds(60))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static int freePort() throws Exception {
        // Loopback UDP, for RADIUS ports.
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    private static int freeTcpPort() throws Exception {
        // Loopback TCP with a backlog of 1, for the child's HTTP port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }
}
