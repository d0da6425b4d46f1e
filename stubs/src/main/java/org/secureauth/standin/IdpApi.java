// Stand-in for the IdP REST API behind org.secureauth.sarestapi.SAAccess: /<realm>/api/v1|v3/..., as listed in
// stubs/API.md, every answer computed from the users file and the request.
package org.secureauth.standin;

import static org.secureauth.standin.StandInServer.obj;
import static org.secureauth.standin.StandInServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers /<realm>/api/... after checking the realm's X-App-Id and X-App-Key headers, except for
 * the dfp/js call, which needs neither. route() then picks a handler by the path's third segment.
 * Replies from route() are sent with HTTP 200 unless their status is not_found, which gives 404,
 * so other failures show only in the status field. Push, symbol, biometric and link requests
 * register a pending item under a new reference id and set an INGRESSCOOKIE. Status polls read
 * that pending item, and a missing cookie is only logged. Failed checks in auth() for a known user
 * raise that user's throttle count, which throttle:PUT resets.
 */
final class IdpApi implements HttpHandler {
    private final StandInServer server;
    private final Data data;
    /** YubiKey OTPs already used (replays are refused). */
    private final Set<String> usedYubikeyOtps = ConcurrentHashMap.newKeySet();
    /** Session-affinity cookie handed out with each push/link reference id. */
    private final Map<String, String> cookies = new ConcurrentHashMap<>();

    IdpApi(StandInServer server) {
        this.server = server;
        this.data = server.data;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String[] seg = StandInServer.segments(ex);
        Data.Realm realm = data.realm(seg[0]);
        if (realm == null || seg.length < 4 || !seg[1].equals("api")) {
            StandInServer.json(ex, 404, obj("status", "not_found", "message", "No such realm or API: " + ex.getRequestURI().getPath()));
            return;
        }
        String[] rest = Arrays.copyOfRange(seg, 1, seg.length); // api, v1, area, ...
        if (String.join("/", rest).equals("api/v1/dfp/js")) {
            StandInServer.json(ex, 200, obj("src", "https://127.0.0.1/" + realm.name + "/dfp/stand-in.js", "version", "stand-in"));
            return;
        }
        if (!realm.appId.equals(ex.getRequestHeaders().getFirst("X-App-Id"))
                || !realm.appKey.equals(ex.getRequestHeaders().getFirst("X-App-Key"))) {
            StandInServer.log("IdP %s %s: wrong X-App-Id / X-App-Key for realm %s", ex.getRequestMethod(), ex.getRequestURI(), realm.name);
            StandInServer.json(ex, 401, obj("status", "invalid", "message", "AppId or AppKey is invalid for realm " + realm.name));
            return;
        }
        String method = ex.getRequestMethod();
        JsonObject in = method.equals("GET") ? new JsonObject() : StandInServer.body(ex);
        JsonObject reply = route(ex, method, realm, rest, in);
        String status = str(reply, "status");
        StandInServer.log("IdP %s %s %s -> %s %s", method, ex.getRequestURI().getPath(), bodyForLog(in), status,
                reply.has("message") ? "(" + str(reply, "message") + ")" : "");
        StandInServer.json(ex, "not_found".equals(status) ? 404 : 200, reply);
    }

    private JsonObject route(HttpExchange ex, String method, Data.Realm realm, String[] rest, JsonObject in) {
        String area = rest[2], sub = rest.length > 3 ? rest[3] : "";
        boolean post = method.equals("POST"), get = method.equals("GET");
        switch (area) {
            case "auth":
                return post ? auth(sub, in) : unknown();
            case "otp":
                return post ? deliver(sub, in) : unknown();
            case "link":
                if (post && (sub.equals("sms") || sub.equals("email"))) return outOfBand(ex, sub + "_link", in);
                return get && !sub.isEmpty() ? status(ex, sub) : unknown();
            case "push":
                if (post && List.of("accept", "symbol", "biometric").contains(sub)) return outOfBand(ex, "push_" + sub, in);
                return get && !sub.isEmpty() ? status(ex, sub) : unknown();
            case "adaptauth":
                return post ? adaptive(realm, in) : unknown();
            case "accesshistory":
            case "notify":
                return post ? record(area, realm, in) : unknown();
            case "users":
                return users(ex, method, rest, in);
            default:
                return unknown();
        }
    }

    private static JsonObject unknown() {
        return obj("status", "not_found", "message", "Unknown API call");
    }

    private static JsonObject base(String status, String message, String userId) {
        return obj("status", status, "message", message, "user_id", userId);
    }

    // ---- authentication ----

    private JsonObject auth(String kind, JsonObject in) {
        String uid = str(in, "user_id");
        Data.User u = data.user(uid);
        if (u == null) return base("invalid", "User Id was not found.", uid);
        boolean ok;
        switch (kind) {
            case "password":
                ok = u.password.equals(str(in, "password"));
                break;
            case "pin":
                ok = u.pin != null && u.pin.equals(str(in, "pin"));
                break;
            case "oath": {
                String token = str(in, "token"), fid = str(in, "factor_id");
                List<Data.Factor> candidates = fid == null || fid.isEmpty() ? u.ofType("oath")
                        : u.ofType("oath").stream().filter(f -> f.id.equals(fid)).collect(java.util.stream.Collectors.toList());
                if (candidates.isEmpty()) return base("invalid", "OATH factor " + fid + " was not found for the user.", u.id);
                ok = candidates.stream().anyMatch(f -> Data.totpMatches(f.secret, token));
                break;
            }
            case "yubikey": {
                String token = str(in, "token");
                ok = u.yubikeyId != null && token != null && token.matches("[cbdefghijklnrtuv]{44}")
                        && token.startsWith(u.yubikeyId) && usedYubikeyOtps.add(token);
                break;
            }
            default:
                return unknown();
        }
        if (!ok) {
            u.throttle++;
            return base("invalid", kind.equals("password") ? "User Id or password is invalid." : "The " + kind + " is invalid.", u.id);
        }
        return base("valid", "", u.id);
    }

    // ---- OTP delivery ----

    private JsonObject deliver(String channel, JsonObject in) {
        String uid = str(in, "user_id");
        Data.User u = data.user(uid);
        if (u == null) return base("invalid", "User Id was not found.", uid);
        Data.Factor f = u.factor(str(in, "factor_id"));
        boolean fits = f != null && switch (channel) {
            case "sms", "call" -> f.type.equals("phone") && has(f, channel);
            case "email" -> f.type.equals("email") && (f.capabilities == null || has(f, "email"));
            case "push" -> f.type.equals("push") && has(f, "push");
            case "help_desk" -> f.type.equals("help_desk");
            default -> false;
        };
        if (!fits) return base("invalid", "Factor " + str(in, "factor_id") + " cannot receive a " + channel + " code.", u.id);
        int code = StandInServer.newCode();
        StandInServer.log(">>> OTP %d sent to %s by %s (%s)", code, u.id, channel, f.value);
        JsonObject r = base("valid", "", u.id);
        r.addProperty("otp", code);
        return r;
    }

    private static boolean has(Data.Factor f, String capability) {
        return f.capabilities != null && f.capabilities.contains(capability);
    }

    // ---- push / symbol / biometric / links: pending until a tester answers ----

    private JsonObject outOfBand(HttpExchange ex, String kind, JsonObject in) {
        String uid = str(in, "user_id");
        Data.User u = data.user(uid);
        if (u == null) return base("invalid", "User Id was not found.", uid);
        Data.Factor f = u.factor(str(in, "factor_id"));
        String bio = str(in, "biometric_type");
        boolean fits = f != null && switch (kind) {
            case "sms_link" -> f.type.equals("phone") && has(f, "sms_link");
            case "email_link" -> f.type.equals("email") && has(f, "email_link");
            case "push_biometric" -> f.type.equals("push") && has(f, "push_accept_biometric")
                    && f.biometricTypes != null && f.biometricTypes.contains(bio);
            default -> f.type.equals("push") && has(f, kind.equals("push_accept") ? "push_accept" : "push_accept_symbol");
        };
        if (!fits) return base("invalid", "Factor " + str(in, "factor_id") + " does not support " + kind
                + (bio != null ? " (" + bio + ")" : "") + ".", u.id);
        String ref = StandInServer.randomId(16);
        String symbol = kind.equals("push_symbol") ? String.format("%02d", StandInServer.RANDOM.nextInt(100)) : null;
        server.newPending(ref, u.id, kind + (bio != null ? "/" + bio : "") + " to " + f.value, symbol);
        String cookie = StandInServer.randomId(8);
        cookies.keySet().retainAll(StandInServer.PENDING.keySet());
        cookies.put(ref, cookie);
        ex.getResponseHeaders().add("Set-Cookie", "INGRESSCOOKIE=" + cookie + "; Path=/; HttpOnly");
        JsonObject r = base("valid", "", u.id);
        r.addProperty("reference_id", ref);
        if (symbol != null) r.addProperty("symbol", symbol);
        return r;
    }

    private JsonObject status(HttpExchange ex, String ref) {
        StandInServer.Pending pd = StandInServer.PENDING.get(ref);
        if (pd == null) return obj("status", "not_found", "message", "Reference id was not found.");
        String sent = ex.getRequestHeaders().getFirst("Cookie");
        if (sent == null || !sent.contains("INGRESSCOOKIE=" + cookies.get(ref))) {
            StandInServer.log("note: status query for %s came without its INGRESSCOOKIE (got %s)", ref, sent);
        }
        return obj("status", "found", "message", pd.status());
    }

    // ---- adaptive, access history, notify ----

    private JsonObject adaptive(Data.Realm realm, JsonObject in) {
        String uid = str(in, "user_id");
        Data.User u = data.user(uid);
        if (u == null) return base("invalid", "User Id was not found.", uid);
        Data.Adaptive a = u.adaptive;
        if (a == null || (a.realm != null && !a.realm.equalsIgnoreCase(realm.name))) {
            return base("found", "No adaptive rule applies.", u.id);
        }
        JsonObject r = base(a.status, "Adaptive rule for " + u.id, u.id);
        if (a.redirect_url != null) r.addProperty("redirect_url", a.redirect_url);
        return r;
    }

    private JsonObject record(String what, Data.Realm realm, JsonObject in) {
        String uid = str(in, "user_id");
        Data.User u = data.user(uid);
        if (u == null) return base("invalid", "User Id was not found.", uid);
        String entry = what + " realm=" + realm.name + " " + in;
        StandInServer.HISTORY.add(entry);
        StandInServer.log("recorded %s", entry);
        return base("valid", "", u.id);
    }

    // ---- users: /users/{u}[/...] or /users[/...]?userId={u} ----

    private JsonObject users(HttpExchange ex, String method, String[] rest, JsonObject in) {
        String qpUser = StandInServer.query(ex).get("userId");
        boolean qp = qpUser != null;
        if (!qp && rest.length < 4) return unknown();
        String uid = qp ? qpUser : rest[3];
        int at = qp ? 3 : 4;
        String suffix = rest.length > at ? rest[at] : "";
        Data.User u = data.user(uid);
        if (u == null) return obj("status", "not_found", "message", "User " + uid + " was not found.", "user_id", uid);
        switch (suffix + ":" + method) {
            case ":GET": {
                JsonObject props = new JsonObject();
                u.properties.forEach((k, v) -> props.add(k, obj("value", v)));
                return obj("status", "found", "userId", u.id, "properties", props, "groups", u.groups);
            }
            case ":PUT": {
                JsonObject props = in.has("properties") && in.get("properties").isJsonObject() ? in.getAsJsonObject("properties") : new JsonObject();
                props.entrySet().forEach(e -> u.properties.put(e.getKey(), e.getValue().getAsString()));
                return base("success", "Updated " + props.keySet(), u.id);
            }
            case "password:POST": {
                String now = str(in, "current_password"), next = str(in, "new_password");
                if (!u.password.equals(now)) return base("invalid", "The current password is wrong.", u.id);
                if (next == null || next.length() < 6 || next.equals(now)) {
                    return base("invalid", "The new password does not meet the policy (6 or more characters, not the old one).", u.id);
                }
                u.password = next;
                u.passwordExpired = false;
                StandInServer.log(">>> password of %s changed to %s", u.id, next);
                return base("success", "Password changed.", u.id);
            }
            case "throttle:GET":
            case "throttle:PUT":
                if (method.equals("PUT")) u.throttle = 0;
                return obj("status", "found", "message", "", "user_id", u.id, "count", String.valueOf(u.throttle));
            case "factors:GET":
                return factors(u, rest[1].equals("v3"));
            default:
                return unknown();
        }
    }

    private JsonObject factors(Data.User u, boolean v3) {
        if (v3 && u.v3NotFound) return obj("status", "not_found", "message", "Not found");
        if (u.passwordExpired) return base("password_expired", "The password has expired.", u.id);
        JsonArray list = new JsonArray();
        for (Data.Factor f : u.factors) {
            list.add(obj("type", f.type, "id", f.id, "value", f.value, "capabilities", f.capabilities, "biometricTypes", f.biometricTypes));
        }
        JsonObject r = base(u.factorsStatus != null ? u.factorsStatus : "found", "", u.id);
        r.add("factors", list);
        if (v3 && u.preferredMfa != null) r.add("preferredMfa", StandInServer.GSON.toJsonTree(u.preferredMfa));
        return r;
    }

    private static String bodyForLog(JsonObject in) {
        JsonObject copy = in.deepCopy();
        for (String secret : List.of("password", "current_password", "new_password", "pin")) {
            if (copy.has(secret)) copy.addProperty(secret, "***");
        }
        return copy.size() == 0 ? "" : copy.toString();
    }
}
