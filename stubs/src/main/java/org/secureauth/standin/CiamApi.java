// Stand-in for the CIAM RADIUS API behind org.secureauth.ciam.api.RadiusApi (HTTPS, /<tenant>/<workspace>/...):
// a client-credentials token endpoint and RADIUS sessions that move identifier -> password -> [identity provider]
// -> [method choice] -> TOTP / OTP / push / symbol -> accept or reject, from the users file.
package org.secureauth.standin;

import static org.secureauth.standin.StandInServer.obj;
import static org.secureauth.standin.StandInServer.str;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves one tenant and workspace. A POST to oauth2/token trades the configured client id and
 * secret for a random bearer token, and every radius/sessions call after that needs a token that
 * has not expired. Each session carries a state value, which is replaced whenever a challenge or
 * final result is sent; the caller must echo it in the query, or the call gets 409. step()
 * dispatches on the pair of the session's current step and the request's action, while next() and
 * start() move the step forward. finish() drops the session, so later calls on it get 404.
 */
final class CiamApi implements HttpHandler {
    private static final int POLL_INTERVAL_SECONDS = 2;

    private final StandInServer server;
    private final Data data;
    private final Map<String, Long> tokens = new ConcurrentHashMap<>(); // token -> expiry millis
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    /** One way to pass the second factor, derived from the user's IdP factors. */
    record Method(String id, String type, String label, Data.Factor factor) { }

    static final class Session {
        final String id = StandInServer.randomId(12), identifier;
        final long created = System.currentTimeMillis();
        final Data.User user;
        String state, step = "password", idp, otp, symbol;
        Method method;
        StandInServer.Pending pending;
        JsonObject lastChallenge;

        Session(String identifier, Data.User user) {
            this.identifier = identifier;
            this.user = user;
        }
    }

    CiamApi(StandInServer server) {
        this.server = server;
        this.data = server.data;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String[] seg = StandInServer.segments(ex);
        String method = ex.getRequestMethod();
        if (seg.length < 3 || !seg[0].equalsIgnoreCase(data.ciam.tenant) || !seg[1].equalsIgnoreCase(data.ciam.workspace)) {
            StandInServer.json(ex, 404, obj("message", "Unknown tenant/workspace: " + ex.getRequestURI().getPath()));
            return;
        }
        if (seg.length == 4 && seg[2].equals("oauth2") && seg[3].equals("token") && method.equals("POST")) {
            token(ex);
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Long expiry = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7).trim()) : null;
        if (expiry == null || expiry < System.currentTimeMillis()) {
            StandInServer.log("CIAM %s %s: missing, unknown or expired bearer token", method, ex.getRequestURI().getPath());
            StandInServer.json(ex, 401, obj("message", "Unauthorized: a valid bearer token is required"));
            return;
        }
        if (seg.length < 4 || !seg[2].equals("radius") || !seg[3].equals("sessions")) {
            StandInServer.json(ex, 404, obj("message", "Unknown API call"));
            return;
        }
        JsonObject in = method.equals("POST") ? StandInServer.body(ex) : new JsonObject();
        JsonObject reply;
        int code = 200;
        if (seg.length == 4 && method.equals("POST")) {
            reply = create(in);
        } else {
            Session s = seg.length >= 5 ? sessions.get(seg[4]) : null;
            String state = StandInServer.query(ex).get("state");
            if (s == null) {
                code = 404;
                reply = obj("message", "Session not found (or already finished)");
            } else if (!s.state.equals(state)) {
                code = 409;
                reply = obj("message", "Stale or wrong state for session " + s.id);
            } else {
                String action = seg.length == 6 ? seg[5] + ":" + method : method;
                synchronized (s) {
                    reply = step(s, action, in);
                }
            }
        }
        if (code == 200 && !reply.has("status")) code = 400; // a refused request: {message} only
        StandInServer.log("CIAM %s %s -> %d %s %s", method, ex.getRequestURI().getPath(), code,
                reply.has("status") ? str(reply, "status") : "", reply.has("challenge")
                        ? str(reply.getAsJsonObject("challenge"), "action") : str(reply, "message"));
        StandInServer.json(ex, code, reply);
    }

    private void token(HttpExchange ex) throws IOException {
        Map<String, String> form = StandInServer.form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), true);
        if (!"client_credentials".equals(form.get("grant_type")) || !data.ciam.clientId.equals(form.get("client_id"))
                || !data.ciam.clientSecret.equals(form.get("client_secret"))) {
            StandInServer.log("CIAM token refused for client_id=%s", form.get("client_id"));
            StandInServer.json(ex, 401, obj("error", "invalid_client", "message", "Unknown client or wrong secret"));
            return;
        }
        String token = StandInServer.randomId(24);
        tokens.put(token, System.currentTimeMillis() + data.ciam.tokenSeconds * 1000L);
        StandInServer.log("CIAM token issued to %s", form.get("client_id"));
        StandInServer.json(ex, 200, obj("access_token", token, "token_type", "Bearer", "expires_in", data.ciam.tokenSeconds));
    }

    // ---- the session's moves ----

    private JsonObject create(JsonObject in) {
        String identifier = str(in, "identifier");
        if (identifier == null || identifier.isBlank()) return obj("message", "identifier is required");
        Session s = new Session(identifier, data.user(identifier));
        sessions.values().removeIf(old -> System.currentTimeMillis() - old.created > 3_600_000); // abandoned
        tokens.values().removeIf(expiry -> expiry < System.currentTimeMillis());
        sessions.put(s.id, s);
        StandInServer.log("CIAM session %s for %s (client %s, nas %s, %s)", s.id, identifier, str(in, "clientIp"), str(in, "nasIp"), str(in, "protocol"));
        return challenge(s, "prompt_password", "Enter your password", null);
    }

    private JsonObject step(Session s, String action, JsonObject in) {
        if (action.equals("DELETE")) return finish(s, "cancelled", "Session cancelled");
        switch (s.step + "/" + action) {
            case "password/password:POST":
                if (s.user == null || !s.user.password.equals(str(in, "password"))) return finish(s, "reject", "Invalid credentials");
                if (s.user.passwordExpired) return finish(s, "reject", "Password expired");
                return next(s);
            case "idp/idp:POST":
                String idp = str(in, "idpId");
                if (s.user.idps.stream().noneMatch(i -> i.id.equals(idp))) return obj("message", "Unknown idpId " + idp);
                s.idp = idp;
                return next(s);
            case "method/method:POST": {
                String id = str(in, "methodId");
                Method m = methods(s.user).stream().filter(x -> x.id.equals(id)).findFirst().orElse(null);
                return m == null ? obj("message", "Unknown methodId " + id) : start(s, m);
            }
            case "totp/totp:POST":
                return Data.totpMatches(s.method.factor.secret, str(in, "code")) ? accept(s) : finish(s, "reject", "Invalid TOTP code");
            case "otp/otp:POST":
                return s.otp.equals(str(in, "code")) ? accept(s) : finish(s, "reject", "Invalid code");
            case "push/GET": {
                String st = s.pending.status();
                if (st.equals("ACCEPTED")) return accept(s);
                if (st.equals("PENDING")) return again(s);
                return finish(s, "reject", st.equals("DENIED") ? "Push request denied" : "Push request expired");
            }
            default:
                if (action.equals("GET")) return again(s); // polling outside a push: the same challenge
                return obj("message", "Not expected now: " + action + " (session is at step " + s.step + ")");
        }
    }

    /** After the password (and after an identity provider is chosen): the next choice, or the only method, or accept. */
    private JsonObject next(Session s) {
        if (s.user.idps.size() > 1 && s.idp == null) {
            s.step = "idp";
            JsonObject r = challenge(s, "select_idp", "Select your identity provider", null);
            r.getAsJsonObject("challenge").add("availableIdps", StandInServer.GSON.toJsonTree(s.user.idps));
            return r;
        }
        List<Method> methods = methods(s.user);
        if (methods.isEmpty()) return accept(s);
        if (methods.size() == 1) return start(s, methods.get(0));
        s.step = "method";
        JsonObject r = challenge(s, "select_method", "Select an authentication method", null);
        List<JsonObject> list = new ArrayList<>();
        methods.forEach(m -> list.add(obj("id", m.id, "type", m.type, "label", m.label)));
        r.getAsJsonObject("challenge").add("availableMethods", StandInServer.GSON.toJsonTree(list));
        return r;
    }

    private JsonObject start(Session s, Method m) {
        s.method = m;
        switch (m.type) {
            case "totp":
                s.step = "totp";
                return challenge(s, "prompt_totp", "Enter the code from " + m.label, null);
            case "push":
            case "symbol":
                s.step = "push";
                s.symbol = m.type.equals("symbol") ? String.format("%02d", StandInServer.RANDOM.nextInt(100)) : null;
                s.pending = server.newPending(s.id, s.user.id, "CIAM " + m.type + " to " + m.label, s.symbol);
                JsonObject r = challenge(s, s.symbol != null ? "wait_symbol" : "wait_push", waitMessage(s), s.symbol);
                r.getAsJsonObject("challenge").addProperty("pollTimeoutSeconds", StandInServer.timeoutMillis / 1000);
                r.getAsJsonObject("challenge").addProperty("pollIntervalSeconds", POLL_INTERVAL_SECONDS);
                return r;
            default: // sms_otp, voice_otp, email_otp
                s.step = "otp";
                s.otp = String.valueOf(StandInServer.newCode());
                StandInServer.log(">>> CIAM OTP %s sent to %s by %s (%s)", s.otp, s.user.id, m.type, m.label);
                return challenge(s, m.type, "Enter the code sent to " + m.label, null);
        }
    }

    private static String waitMessage(Session s) {
        return s.symbol != null ? "Approve the request on " + s.method.label + " by choosing this symbol"
                : "Approve the request sent to " + s.method.label + ", then press Enter";
    }

    /** The user's methods: totp per OATH factor, sms/voice/email OTP per phone/email factor, push and symbol per device. */
    static List<Method> methods(Data.User u) {
        List<Method> list = new ArrayList<>();
        for (Data.Factor f : u.factors) {
            List<String> caps = f.capabilities == null ? List.of() : f.capabilities;
            switch (f.type) {
                case "oath" -> list.add(new Method(f.id, "totp", f.value, f));
                case "phone" -> {
                    if (caps.contains("sms")) list.add(new Method(f.id + ":sms", "sms_otp", f.value, f));
                    if (caps.contains("call")) list.add(new Method(f.id + ":voice", "voice_otp", f.value, f));
                }
                case "email" -> {
                    if (f.capabilities == null || caps.contains("email")) list.add(new Method(f.id + ":email", "email_otp", f.value, f));
                }
                case "push" -> {
                    if (caps.contains("push_accept")) list.add(new Method(f.id + ":push", "push", f.value, f));
                    if (caps.contains("push_accept_symbol")) list.add(new Method(f.id + ":symbol", "symbol", f.value, f));
                }
                default -> { }
            }
        }
        return list;
    }

    // ---- replies ----

    private JsonObject challenge(Session s, String action, String message, String symbol) {
        s.state = StandInServer.randomId(12);
        JsonObject r = reply(s, "challenge", null);
        s.lastChallenge = obj("action", action, "message", message, "symbol", symbol);
        r.add("challenge", s.lastChallenge); // later additions (options, poll times) land in lastChallenge too
        return r;
    }

    /** The current challenge again, with a fresh state. */
    private JsonObject again(Session s) {
        s.state = StandInServer.randomId(12);
        JsonObject r = reply(s, "challenge", null);
        r.add("challenge", s.lastChallenge.deepCopy());
        return r;
    }

    private JsonObject accept(Session s) {
        JsonObject r = finish(s, "accept", "Authenticated" + (s.method != null ? " with " + s.method.type : ""));
        Map<String, Object> attrs = s.user.radiusAttributes;
        if (attrs != null) r.add("radiusAttributes", StandInServer.GSON.toJsonTree(attrs));
        return r;
    }

    private JsonObject finish(Session s, String status, String message) {
        sessions.remove(s.id);
        if (s.pending != null) StandInServer.PENDING.remove(s.id);
        s.state = StandInServer.randomId(12);
        StandInServer.log("CIAM session %s of %s: %s (%s)", s.id, s.identifier, status, message);
        return reply(s, status, message);
    }

    private static JsonObject reply(Session s, String status, String message) {
        Data.User u = s.user;
        JsonObject user = u == null ? obj("identifier", s.identifier)
                : obj("identifier", s.identifier, "email", u.properties.get("email1"), "phone", u.properties.get("phone1"), "name", u.name());
        return obj("sessionId", s.id, "state", s.state, "status", status, "message", message, "user", user);
    }
}
