package com.branonor.radius.state.flow;

import static com.branonor.radius.RadiusHarness.pap;
import static com.branonor.radius.RadiusHarness.replyMessage;
import static com.branonor.radius.RadiusHarness.state;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.branonor.radius.RadiusHarness;
import com.branonor.radius.core.AuthFlow;
import com.branonor.radius.core.IdPEndpointManager;
import com.branonor.radius.core.RadiusClientManager;
import com.branonor.radius.core.ServerConfig;

import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.tinyradius.packet.RadiusPacket;

/** OIDC logins through the stand-in OIDC handler, and its admin-side checks. */
class OidcFlowTest {
    private static final HttpClient HTTP = HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NORMAL).build();
    /**
     * The whole Reply-Message must match; group 1 is the link, up to the first whitespace.
     */
    private static final Pattern LINK = Pattern.compile("Authenticate here: (\\S+) and then press enter");
    private static String handler;

    @BeforeAll
    static void start() throws Exception {
        RadiusHarness.startStandIn();
        handler = "http://127.0.0.1:" + RadiusHarness.oidcPort;
        RadiusHarness.start("oidc.handler.base.url=" + handler);
        int realm = RadiusHarness.addStandInRealm().getId();
        // The OIDC flow needs a client id on the realm; the admin test below expects a realm
        // without one to be refused.
        IdPEndpointManager.getInstance().getIdPAPIEndpointById(realm).setOidcClientId("standin-oidc-client");
        RadiusHarness.addClient("oidc", AuthFlow.OIDC, realm);
    }

    @Test
    void loginAfterTheLinkIsOpened() throws Exception {
        for (String user : new String[]{"alice", "bob"}) {
            // Any password gets the link challenge.
            RadiusPacket challenge = pap(user, "any", null);
            get(link(challenge));
            // The link was opened first, so the empty answer is accepted.
            assertEquals(RadiusPacket.ACCESS_ACCEPT, pap(user, "\0", state(challenge)).getPacketType(), user); // Enter
        }
    }

    @Test
    void pollsUntilOpenedOrRejects() throws Exception {
        RadiusPacket challenge = pap("dave", "any", null);
        // The empty answer runs on another thread because the server holds its reply while it
        // polls. The link is opened 2.5 s later during that polling, and the waiting call then
        // gets an accept.
        CompletableFuture<RadiusPacket> answer = CompletableFuture.supplyAsync(() -> papQuietly("dave", state(challenge)));
        Thread.sleep(2500); // opened while the server polls
        get(link(challenge));
        assertEquals(RadiusPacket.ACCESS_ACCEPT, answer.get().getPacketType());

        RadiusPacket never = pap("erin", "any", null);
        // The link is only checked and never opened, so polling runs out and the reply reports a
        // timeout.
        link(never);
        RadiusPacket reject = pap("erin", "\0", state(never));
        assertEquals(RadiusPacket.ACCESS_REJECT, reject.getPacketType());
        assertTrue(replyMessage(reject).contains("OIDC authentication timed out"), replyMessage(reject));
    }

    @Test
    void unreachableHandlerRejects() throws Exception {
        int closed;
        // Binding port 0 and closing the socket leaves a port with nothing listening, used as an
        // unreachable handler.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        ServerConfig.getInstance().addOrUpdateConfiguration(ServerConfig.OIDC_HANDLER_BASE_URL, "http://127.0.0.1:" + closed);
        try {
            assertEquals(RadiusPacket.ACCESS_REJECT, pap("alice", "any", null).getPacketType());
        } finally {
            ServerConfig.getInstance().addOrUpdateConfiguration(ServerConfig.OIDC_HANDLER_BASE_URL, handler);
        }
    }

    @Test
    void adminRefusesOidcClientOnRealmWithoutClientId() throws Exception {
        // The realm is added without an OIDC client id, so the form below must be refused.
        int realm = RadiusHarness.addRealm("127.0.0.1:" + RadiusHarness.idpPort, "secureauth2", "standin-app-id-1", "standin-app-key-1").getId();
        int clients = RadiusClientManager.getInstance().getRadiusClients().size();
        String page = post("/saveClient", "application/x-www-form-urlencoded", "name=other&ip=127.0.0.2&flow=OIDC&endpointId=" + realm);
        assertTrue(page.contains("For OIDC your IdP realm needs to have a OIDC Client ID setup."), page);
        assertEquals(clients, RadiusClientManager.getInstance().getRadiusClients().size());
    }

    @Test
    void handlerConnectionTest() throws Exception {
        // The admin check returns 200 for the live handler and 503 for a closed port.
        assertEquals(200, status("/testOidcConnection?url=" + handler));
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        assertEquals(503, status("/testOidcConnection?url=http://127.0.0.1:" + closed));
    }

    @Test
    void configurationPageSavesHandlerUrl() throws Exception {
        // A hand-built multipart body with boundary b and one field: the handler URL with a
        // trailing slash.
        String body = "--b\r\nContent-Disposition: form-data; name=\"oidcHandlerBaseUrl\"\r\n\r\n" + handler + "/\r\n--b--\r\n";
        assertTrue(post("/configuration", "multipart/form-data; boundary=b", body).contains("Settings saved."));
        // The URL is stored as sent, slash included, and a login still gets a challenge with it.
        assertEquals(handler + "/", ServerConfig.getInstance().getServerConfig("oidc.handler.base.url"));
        assertEquals(RadiusPacket.ACCESS_CHALLENGE, pap("alice", "any", null).getPacketType()); // the saved url is used
        // Saves the URL without the slash again, so later tests see the value set at start.
        post("/configuration", "multipart/form-data; boundary=b", body.replace(handler + "/", handler));
    }

    private static String link(RadiusPacket challenge) {
        assertEquals(RadiusPacket.ACCESS_CHALLENGE, challenge.getPacketType());
        Matcher link = LINK.matcher(replyMessage(challenge));
        assertTrue(link.matches(), replyMessage(challenge));
        return link.group(1);
    }

    /**
     * Wraps checked exceptions so the call fits supplyAsync's Supplier.
     */
    private static RadiusPacket papQuietly(String user, byte[] state) {
        try {
            return pap(user, "\0", state);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String get(String url) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    /**
     * Only the status code matters, so the body is discarded.
     */
    private static int status(String path) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + RadiusHarness.httpPort + path)).build(),
                HttpResponse.BodyHandlers.discarding()).statusCode();
    }

    private static String post(String path, String type, String body) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + RadiusHarness.httpPort + path))
                .header("Content-Type", type).POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }
}
