// Stand-in for the sign-in services the RADIUS server talks to (IdP REST API, CIAM RADIUS API, OIDC handler):
// one small JDK HttpServer program on 127.0.0.1, answering from the users in stubs/users.json (see stubs/API.md).
// Settings: args key=value or -Dstandin.<key>=value: idpPort (https, 18443), idpHttpPort (http, 18442), ciamPort
// (https, 18444), oidcPort (http, 8099), a port of -1 = off; data = users file; timeout = seconds (60) before a
// pending request expires. Tester hooks on every port: GET /standin/accept/<id>[?symbol=NN], /standin/deny/<id>
// answer a pending push/symbol/biometric/link or CIAM push; /standin/pending and /standin/history list state.
package org.secureauth.standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final SecureRandom RANDOM = new SecureRandom();
    /** Push, symbol, biometric, link and CIAM push/symbol requests waiting for a tester, by id. */
    static final Map<String, Pending> PENDING = new ConcurrentHashMap<>();
    /** Access-history and notify calls received, in order. */
    static final List<String> HISTORY = new CopyOnWriteArrayList<>();
    static long timeoutMillis = 60_000;

    private final Properties settings = new Properties();
    final Data data;
    final int idpPort, idpHttpPort, ciamPort, oidcPort;

    StandInServer(String[] args) throws IOException {
        for (String arg : args) {
            String a = arg.startsWith("--") ? arg.substring(2) : arg;
            int eq = a.indexOf('=');
            if (eq > 0) settings.setProperty(a.substring(0, eq), a.substring(eq + 1));
        }
        idpPort = intSetting("idpPort", 18443);
        idpHttpPort = intSetting("idpHttpPort", 18442);
        ciamPort = intSetting("ciamPort", 18444);
        oidcPort = intSetting("oidcPort", 8099);
        timeoutMillis = intSetting("timeout", 60) * 1000L;
        data = Data.load(setting("data", null));
    }

    private String setting(String key, String def) {
        return settings.getProperty(key, System.getProperty("standin." + key, def));
    }

    private int intSetting(String key, int def) {
        return Integer.parseInt(setting(key, String.valueOf(def)).trim());
    }

    public static void main(String[] args) throws Exception {
        new StandInServer(args).start();
    }

    void start() throws Exception {
        SSLContext tls = (idpPort > 0 || ciamPort > 0) ? selfSignedContext() : null;
        IdpApi idp = new IdpApi(this);
        if (idpPort > 0) serve(HttpsServer.create(loopback(idpPort), 50), tls, "IdP REST API (https)", idp);
        if (idpHttpPort > 0) serve(HttpServer.create(loopback(idpHttpPort), 50), null, "IdP REST API (http)", idp);
        if (ciamPort > 0) serve(HttpsServer.create(loopback(ciamPort), 50), tls, "CIAM RADIUS API (https)", new CiamApi(this));
        if (oidcPort > 0) serve(HttpServer.create(loopback(oidcPort), 50), null, "OIDC handler (http)", new OidcHandler(this));
        log("users: %s; realms: %s; pending requests expire after %d s", data.users.keySet(), data.realmNames(), timeoutMillis / 1000);
    }

    private static InetSocketAddress loopback(int port) {
        return new InetSocketAddress("127.0.0.1", port);
    }

    private void serve(HttpServer server, SSLContext tls, String what, HttpHandler handler) {
        if (server instanceof HttpsServer) ((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(tls));
        HttpHandler guarded = exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception e) {
                log("ERROR %s %s: %s", exchange.getRequestMethod(), exchange.getRequestURI(), e);
                json(exchange, 500, obj("status", "invalid", "message", "stand-in error: " + e));
            }
        };
        server.createContext("/", guarded);
        server.createContext("/standin/", this::testerHook);
        if (handler instanceof OidcHandler) server.createContext("/standin/oidc/", guarded);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        log("%s listening on %s://127.0.0.1:%d", what, server instanceof HttpsServer ? "https" : "http", server.getAddress().getPort());
    }

    /** A throw-away self-signed certificate for 127.0.0.1/localhost, made with the JDK's keytool. */
    private static SSLContext selfSignedContext() throws Exception {
        Path dir = Files.createTempDirectory("standin-tls");
        Path store = dir.resolve("standin.p12");
        String pass = "standin";
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=127.0.0.1, O=Stand-in", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
                "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", pass, "-keypass", pass)
                .redirectErrorStream(true).start();
        String out = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) throw new IOException("keytool failed: " + out);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            ks.load(in, pass.toCharArray());
        }
        Files.delete(store);
        Files.delete(dir);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, RANDOM);
        return ctx;
    }

    /** GET /standin/accept/<id>[?symbol=NN], /standin/deny/<id>, /standin/pending. */
    private void testerHook(HttpExchange ex) throws IOException {
        String[] p = ex.getRequestURI().getPath().split("/");
        if (p.length == 3 && p[2].equals("pending")) {
            Map<String, Object> list = new LinkedHashMap<>();
            PENDING.forEach((id, pd) -> list.put(id, Map.of("user", pd.user, "kind", pd.kind, "status", pd.status(),
                    "symbol", pd.symbol == null ? "" : pd.symbol)));
            json(ex, 200, GSON.toJsonTree(list).getAsJsonObject());
            return;
        }
        if (p.length == 3 && p[2].equals("history")) {
            json(ex, 200, GSON.toJsonTree(HISTORY));
            return;
        }
        if (p.length != 4 || !(p[2].equals("accept") || p[2].equals("deny"))) {
            text(ex, 404, "stand-in: use /standin/accept/<id>, /standin/deny/<id>, /standin/pending or /standin/history\n");
            return;
        }
        Pending pd = PENDING.get(p[3]);
        if (pd == null) {
            text(ex, 404, "stand-in: no pending request " + p[3] + "\n");
            return;
        }
        String answer = p[2].equals("accept") ? "ACCEPTED" : "DENIED";
        String symbol = query(ex).get("symbol");
        if (answer.equals("ACCEPTED") && pd.symbol != null && symbol != null && !symbol.equals(pd.symbol)) answer = "DENIED";
        if (!pd.answer(answer)) {
            text(ex, 409, "stand-in: request " + p[3] + " is already " + pd.status() + "\n");
            return;
        }
        log("tester %s %s request %s of %s", answer, pd.kind, pd.id, pd.user);
        text(ex, 200, "stand-in: " + pd.kind + " request " + pd.id + " of " + pd.user + " " + answer + "\n");
    }

    // ---- pending out-of-band requests ----

    static final class Pending {
        final String id, user, kind, symbol;
        final long created = System.currentTimeMillis();
        private String answer;

        Pending(String id, String user, String kind, String symbol) {
            this.id = id;
            this.user = user;
            this.kind = kind;
            this.symbol = symbol;
        }

        synchronized String status() {
            if (answer != null) return answer;
            return System.currentTimeMillis() - created > timeoutMillis ? "EXPIRED" : "PENDING";
        }

        synchronized boolean answer(String a) {
            if (!"PENDING".equals(status())) return false;
            answer = a;
            return true;
        }
    }

    /** Registers a pending request and logs how a tester answers it. */
    Pending newPending(String id, String user, String kind, String symbol) {
        Pending pd = new Pending(id, user, kind, symbol);
        PENDING.values().removeIf(old -> System.currentTimeMillis() - old.created > timeoutMillis + 600_000); // long done
        PENDING.put(id, pd);
        String base = (idpHttpPort > 0 ? "http://127.0.0.1:" + idpHttpPort : oidcPort > 0 ? "http://127.0.0.1:" + oidcPort
                : "https://127.0.0.1:" + (idpPort > 0 ? idpPort : ciamPort)) + "/standin/";
        log("%s request %s for %s%s is PENDING: accept: curl %s, deny: curl %s (expires in %d s)", kind, id, user,
                symbol == null ? "" : " (symbol " + symbol + ")", base + "accept/" + id, base + "deny/" + id, timeoutMillis / 1000);
        return pd;
    }

    // ---- small helpers ----

    static String randomId(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    /** A 6-digit code without a leading zero. */
    static int newCode() {
        return 100_000 + RANDOM.nextInt(900_000);
    }

    static synchronized void log(String fmt, Object... args) {
        System.out.println(LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")) + " [stand-in] " + String.format(fmt, args));
        System.out.flush();
    }

    static JsonObject obj(Object... namesAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            Object v = namesAndValues[i + 1];
            if (v == null) continue;
            String k = (String) namesAndValues[i];
            if (v instanceof JsonElement) o.add(k, (JsonElement) v);
            else if (v instanceof Number) o.addProperty(k, (Number) v);
            else if (v instanceof Boolean) o.addProperty(k, (Boolean) v);
            else if (v instanceof String) o.addProperty(k, (String) v);
            else o.add(k, GSON.toJsonTree(v));
        }
        return o;
    }

    static JsonObject body(HttpExchange ex) throws IOException {
        try (Reader r = new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)) {
            JsonElement e = JsonParser.parseReader(r);
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static Map<String, String> query(HttpExchange ex) {
        return form(ex.getRequestURI().getRawQuery(), false);
    }

    /** Decodes name=value pairs; in a form body (plusIsSpace) '+' is a space, in a query it is kept. */
    static Map<String, String> form(String raw, boolean plusIsSpace) {
        Map<String, String> m = new HashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            if (!plusIsSpace) {
                k = k.replace("+", "%2B");
                v = v.replace("+", "%2B");
            }
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    /** The request path's segments, each decoded ('+' stays a plus). */
    static String[] segments(HttpExchange ex) {
        return Arrays.stream(ex.getRequestURI().getRawPath().replaceFirst("^/+", "").split("/"))
                .map(s -> URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8)).toArray(String[]::new);
    }

    static void json(HttpExchange ex, int code, JsonElement body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(ex, code, GSON.toJson(body));
    }

    static void text(HttpExchange ex, int code, String body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        send(ex, code, body);
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
