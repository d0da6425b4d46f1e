/*
 * Boots the RADIUS application inside this JVM on a new temporary conf folder and free ports, can
 * launch companion services and an upstream RADIUS server beside it, and lets tests talk to it
 * over UDP and HTTP. start writes the properties file and any confFiles before Application.main
 * runs, then sets the shared secret, persists it and refreshes the RADIUS server. The public
 * static path and port fields it fills are what the other methods here and other test classes
 * read. startStandIn must run before lastOtp, which reads the stdout copy it installs, and before
 * addStandInRealm or answerPending, which use its ports. The realm and client helpers change the
 * managers' singletons and then persist, the same calls the admin UI makes.
 */
package com.branonor.radius;

import com.branonor.radius.core.Application;
import com.branonor.radius.core.AuthFlow;
import com.branonor.radius.core.IPV4Hostname;
import com.branonor.radius.core.IdPAPIEndpoint;
import com.branonor.radius.core.IdPEndpointManager;
import com.branonor.radius.core.RadiusClient;
import com.branonor.radius.core.RadiusClientManager;
import com.branonor.radius.core.ServerConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.secureauth.standin.StandInServer;

import org.tinyradius.attribute.RadiusAttribute;
import org.tinyradius.packet.AccessRequest;
import org.tinyradius.packet.RadiusPacket;

/**
 * Starts the program as its main method does, on a fresh conf folder, and talks RADIUS to it.
 * Realms and clients are added through the same calls the admin UI makes.
 */
public final class RadiusHarness {
    /**
     * Used as the server's shared secret, as the secret of every client added here, as the
     * upstream server's secret, and by both send helpers, so every packet built here is signed
     * with the key the server checks.
     */
    public static final String SECRET = "testing123";

    /**
     * Conf folder of the latest start; tests read appliance.radius.properties and other written
     * files from here.
     */
    public static Path conf;
    /**
     * Port of the running RADIUS listener; tests that move the server through the admin page
     * assign the new port here so later sends still reach it.
     */
    public static int udpPort;
    public static int httpPort;
    /**
     * The three ports below and idpPort are zero until startStandIn fills them.
     */
    public static int idpPort;
    public static int ciamPort;
    public static int oidcPort;
    /** What this JVM printed since startStandIn (the stand-in prints the OTP codes it sends). */
    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    private RadiusHarness() {
    }

    /** Further files (name -> content) that start() writes into the fresh conf folder, e.g. domainUPNSuffixes.properties. */
    public static final Map<String, String> confFiles = new LinkedHashMap<>();

    /**
     * @param properties lines added to appliance.radius.properties before the start
     */
    public static void start(String... properties) throws Exception {
        // Each start gets a new folder, so no configuration from an earlier run is picked up.
        conf = Files.createTempDirectory("radius-conf");
        // Both ports come from binding port 0 and releasing the socket at once; only the number is
        // kept.
        udpPort = freeUdpPort();
        httpPort = freeTcpPort();
        // The auth port line is written first; caller properties follow, one per line, in the
        // order given.
        StringBuilder config = new StringBuilder("radius.authport=" + udpPort + "\n");
        for (String property : properties) {
            config.append(property).append('\n');
        }
        Files.writeString(conf.resolve("appliance.radius.properties"), config);
        // Written before Application.main; the map is static and never cleared here, so its
        // entries are written again by every later start in the same JVM.
        for (Map.Entry<String, String> file : confFiles.entrySet()) {
            Files.writeString(conf.resolve(file.getKey()), file.getValue());
        }
        // Both properties point at the same folder and are set before Application.main is called.
        System.setProperty("radius.conf.path", conf.toString());
        System.setProperty("radius.directory.folder", conf.toString());
        // The admin HTTP port is handed over as a command-line argument.
        Application.main(new String[]{"--server.port=" + httpPort});
        // Set, then persisted, then the RADIUS server refreshed, so the running listener uses
        // SECRET.
        ServerConfig.getInstance().getRadiusSetting().setSharedSecret(SECRET);
        ServerConfig.getInstance().persistProperties();
        Application.refreshRadiusServer();
    }

    /**
     * Starts the stand-in IdP, CIAM and OIDC services (stubs/) on free loopback ports.
     */
    public static void startStandIn(String... settings) throws Exception {
        // Three TCP ports are picked before launch and passed as name=value arguments; caller
        // settings are appended after them.
        idpPort = freeTcpPort();
        ciamPort = freeTcpPort();
        oidcPort = freeTcpPort();
        List<String> args = new ArrayList<>(List.of("idpPort=" + idpPort, "idpHttpPort=-1", "ciamPort=" + ciamPort, "oidcPort=" + oidcPort));
        args.addAll(List.of(settings));
        // Keeps the real stdout so the replacement below can forward to it.
        PrintStream out = System.out;
        // A tee: every byte still reaches the console and is also copied into printed; autoflush
        // is on.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                out.write(b);
                // Locked because lastOtp may read the buffer while another thread is printing.
                synchronized (printed) {
                    printed.write(b);
                }
            }

            @Override
            public void write(byte[] b, int off, int len) {
                out.write(b, off, len);
                synchronized (printed) {
                    printed.write(b, off, len);
                }
            }
        }, true));
        // Started only after the tee is installed, so every code it prints is captured for
        // lastOtp.
        StandInServer.main(args.toArray(new String[0]));
    }

    /**
     * Starts the upstream RADIUS server (Debian's freeradius, from src/test/freeradius) on a free loopback port,
     * sharing SECRET with the program; stopped when the JVM ends. Returns its port.
     */
    public static int startUpstream() throws Exception {
        // radiusd.conf and users are copied from src/test/freeradius, a path relative to the
        // working directory, into a fresh folder.
        Path dir = Files.createTempDirectory("upstream-radius");
        for (String file : new String[]{"radiusd.conf", "users"}) {
            Files.copy(Path.of("src/test/freeradius", file), dir.resolve(file));
        }
        int port = freeUdpPort();
        ProcessBuilder builder = new ProcessBuilder("/usr/sbin/freeradius", "-f", "-l", "stdout", "-d", dir.toString())
                .redirectErrorStream(true).redirectOutput(dir.resolve("radius.log").toFile());
        // Port and secret reach the copied configuration through environment variables.
        builder.environment().put("UPSTREAM_PORT", String.valueOf(port));
        builder.environment().put("UPSTREAM_SECRET", SECRET);
        Process upstream = builder.start();
        // The process is destroyed when the JVM ends.
        Runtime.getRuntime().addShutdownHook(new Thread(upstream::destroy));
        // Polls the log up to 100 times at 100 ms, about 10 s, for "Ready to process"; if the
        // process exits first it throws with the log text, and if the line never shows it still
        // returns the port.
        for (int tries = 0; tries < 100 && !Files.readString(dir.resolve("radius.log")).contains("Ready to process"); tries++) {
            if (!upstream.isAlive()) {
                throw new IllegalStateException("freeradius ended: " + Files.readString(dir.resolve("radius.log")));
            }
            Thread.sleep(100);
        }
        return port;
    }

    /**
     * The last OTP code (IdP or CIAM) the stand-in printed as sent to the user, or null.
     */
    public static String lastOtp(String user) {
        // Copies the buffer under the same lock the tee writes with.
        String text;
        synchronized (printed) {
            text = printed.toString();
        }
        // Matches both ">>> OTP n sent to user by" and ">>> CIAM OTP n ..."; the loop keeps the
        // last match, so the newest code wins, and null comes back when there is none.
        Matcher m = Pattern.compile(">>> (?:CIAM )?OTP (\\d+) sent to " + user + " by").matcher(text);
        String code = null;
        while (m.find()) {
            code = m.group(1);
        }
        return code;
    }

    /**
     * The current TOTP code (HMAC-SHA1, 6 digits, 30 s) of a base32 secret from stubs/users.json.
     */
    public static String totp(String base32Secret) throws Exception {
        // Base32 decoding: each character adds 5 bits and the key length is rounded down, e.g. 16
        // characters are 80 bits, so 10 bytes. The secret must be upper-case base32 without
        // padding, because indexOf gives -1 for anything outside the alphabet.
        byte[] key = new byte[base32Secret.length() * 5 / 8];
        int buffer = 0, bits = 0, n = 0;
        for (char c : base32Secret.toCharArray()) {
            buffer = (buffer << 5) | "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c);
            bits += 5;
            if (bits >= 8) {
                // Once 8 or more bits are pending, the oldest 8 are emitted and the pending count
                // drops by 8, e.g. after two characters bits is 10, buffer >> 2 is stored and 2
                // bits remain. The byte cast keeps only the low 8 bits, so older bits still in the
                // int do no harm.
                key[n++] = (byte) (buffer >> (bits -= 8));
            }
        }
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        // Counter is the number of whole 30 s periods since the epoch, written as 8 big-endian
        // bytes, the ByteBuffer default.
        byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30000).array());
        // Dynamic truncation: the low nibble of the last HMAC byte gives an offset of 0 to 15; the
        // 4 bytes there are read big-endian, the sign bit is cleared, and the value is taken
        // modulo 1000000 and zero-padded to 6 digits.
        int o = h[h.length - 1] & 0xf;
        return String.format("%06d", (ByteBuffer.wrap(h, o, 4).getInt() & 0x7fffffff) % 1000000);
    }

    /**
     * Realm secureauth1 of the stand-in IdP.
     */
    public static IdPAPIEndpoint addStandInRealm() throws Exception {
        // Depends on idpPort, so startStandIn must have run; the returned endpoint's id is what
        // addClient takes as endpointId.
        return addRealm("127.0.0.1:" + idpPort, "secureauth1", "standin-app-id-1", "standin-app-key-1");
    }

    public static IdPAPIEndpoint addRealm(String address, String realm, String appId, String appKey) throws Exception {
        // The address string is wrapped in IPV4Hostname, then the endpoint is registered with the
        // manager and persisted.
        IdPAPIEndpoint endpoint = new IdPAPIEndpoint(new IPV4Hostname(address));
        endpoint.setRealm(realm);
        endpoint.setAppId(appId);
        endpoint.setAppKey(appKey);
        IdPEndpointManager.getInstance().addIdPAPIEndpoint(endpoint);
        ServerConfig.getInstance().persistProperties();
        return endpoint;
    }

    public static RadiusClient addClient(String name, AuthFlow flow, int endpointId) throws Exception {
        RadiusClient client = new RadiusClient("127.0.0.1", flow);
        client.setName(name);
        client.setSharedSecret(SECRET);
        client.setEndpointId(endpointId);
        RadiusClientManager.getInstance().getRadiusClients().add(client);
        ServerConfig.getInstance().persistProperties();
        return client;
    }

    /**
     * Changes the client named {@code name} as the admin UI does: on the manager's current instance, then persisted
     * (which reloads the clients and drops all sessions).
     */
    public static RadiusClient updateClient(String name, Consumer<RadiusClient> change) throws Exception {
        // Takes the first client with that name; orElseThrow raises NoSuchElementException when
        // there is none.
        RadiusClient client = RadiusClientManager.getInstance().getRadiusClients().stream()
                .filter(c -> name.equals(c.getName())).findFirst().orElseThrow();
        change.accept(client);
        ServerConfig.getInstance().persistProperties();
        return client;
    }

    /**
     * Sends a PAP Access-Request; a non-null state answers the challenge that carried it.
     */
    public static RadiusPacket pap(String user, String password, byte[] state) throws Exception {
        AccessRequest request = new AccessRequest(user, password);
        if (state != null) {
            // Attribute 24 is State; echoing the challenge's State ties this request to that
            // challenge.
            request.addAttribute(new RadiusAttribute(24, state));
        }
        return send(request);
    }

    public static RadiusPacket send(RadiusPacket request) throws Exception {
        // A new client per call, closed in finally; 20 s socket timeout and a retry count of 1.
        org.tinyradius.util.RadiusClient client = new org.tinyradius.util.RadiusClient("127.0.0.1", SECRET);
        client.setSocketTimeout(20000);
        client.setRetryCount(1);
        try {
            return client.communicate(request, udpPort);
        } finally {
            client.close();
        }
    }

    /**
     * Sends the request with the timeout (ms) and no retry; with {@code messageAuthenticator} it carries a valid
     * Message-Authenticator (HMAC-MD5 of the packet under the shared secret, RFC 3579).
     */
    public static RadiusPacket send(AccessRequest request, boolean messageAuthenticator, int timeout) throws Exception {
        // The subclass patches the encoded packet: from offset 20, just past the fixed header, it
        // walks attributes by their length byte, and for type 80 computes HMAC-MD5 over the whole
        // packet while its 16 bytes are still zero, then writes the digest over them.
        org.tinyradius.util.RadiusClient client = new org.tinyradius.util.RadiusClient("127.0.0.1", SECRET) {
            @Override
            protected DatagramPacket makeDatagramPacket(RadiusPacket packet, int port) throws IOException {
                DatagramPacket datagram = super.makeDatagramPacket(packet, port);
                byte[] data = datagram.getData();
                // The length byte is masked with 0xff so lengths above 127 are read as unsigned.
                for (int at = 20; at < datagram.getLength(); at += data[at + 1] & 0xff) {
                    if (data[at] == 80) {
                        try {
                            Mac mac = Mac.getInstance("HmacMD5");
                            mac.init(new SecretKeySpec(SECRET.getBytes(StandardCharsets.UTF_8), "HmacMD5"));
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
        // A zero-filled 16-byte value reserves the space the override fills; without the flag no
        // type 80 attribute exists and the packet goes out unsigned.
        if (messageAuthenticator) {
            request.addAttribute(new RadiusAttribute(80, new byte[16]));
        }
        // Timeout in milliseconds, as given by the caller.
        client.setSocketTimeout(timeout);
        client.setRetryCount(1);
        try {
            return client.communicate(request, udpPort);
        } finally {
            client.close();
        }
    }

    /**
     * Answers the stand-in's pending push/symbol/biometric/link requests of the user as the user's
     * phone would: answer "accept", "deny" or "accept?symbol=NN". Waits up to 10 s for one.
     */
    public static void answerPending(String user, String answer) throws Exception {
        // Polls the pending list every 200 ms for up to 50 rounds, about 10 s; every PENDING entry
        // of the user in a round is answered, the method returns after the first round that
        // answered any, and otherwise it fails with AssertionError.
        java.net.http.HttpClient http = java.net.http.HttpClient.newHttpClient();
        String base = "http://127.0.0.1:" + oidcPort + "/standin/";
        for (int tries = 0; tries < 50; tries++) {
            String body = http.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(base + "pending")).build(),
                    java.net.http.HttpResponse.BodyHandlers.ofString()).body();
            boolean answered = false;
            for (var e : com.google.gson.JsonParser.parseString(body).getAsJsonObject().entrySet()) {
                var pending = e.getValue().getAsJsonObject();
                if (user.equals(pending.get("user").getAsString()) && "PENDING".equals(pending.get("status").getAsString())) {
                    // Splits at the first '?', so "accept?symbol=42" becomes the path accept/<key>
                    // with query symbol=42, while plain "deny" has no query.
                    String[] verb = answer.split("\\?", 2);
                    http.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(base + verb[0] + "/" + e.getKey()
                            + (verb.length > 1 ? "?" + verb[1] : ""))).build(), java.net.http.HttpResponse.BodyHandlers.discarding());
                    answered = true;
                }
            }
            if (answered) {
                return;
            }
            Thread.sleep(200);
        }
        throw new AssertionError("no pending request for " + user);
    }

    /**
     * State (24); null when absent, so the result can be passed straight to pap.
     */
    public static byte[] state(RadiusPacket response) {
        RadiusAttribute state = response.getAttribute(24);
        return state == null ? null : state.getAttributeData();
    }

    /**
     * Reply-Message (18); an empty string when absent, so callers can compare without a null
     * check.
     */
    public static String replyMessage(RadiusPacket response) {
        RadiusAttribute message = response.getAttribute(18);
        return message == null ? "" : message.getAttributeValue();
    }

    private static int freeUdpPort() throws Exception {
        try (DatagramSocket socket = new DatagramSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static int freeTcpPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
