// Stand-in for the sign-in services' user store: the realms, CIAM client and users read from stubs/users.json
// (kept in memory; password changes, profile updates and throttle counts are not written back), plus TOTP.
package org.secureauth.standin;

import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Loads the realms, the CIAM client and the user list from a JSON file. It takes the path given,
 * or else users.json in the working directory, or else stubs/users.json, or else the jar's
 * resource. Users are indexed by id without regard to case. TOTP codes are checked with HMAC-SHA1
 * over the 30-second step counter, and codes for the current step and the step on each side of it
 * are accepted.
 */
final class Data {
    static final class Realm { String name, appId, appKey; }
    static final class Ciam { String tenant, workspace, clientId, clientSecret; int tokenSeconds = 3600; }
    static final class Factor { String type, id, value, secret; List<String> capabilities, biometricTypes; }
    static final class Preferred { String factorId, type, biometricType; }
    /** Applies in every realm, or only in {@code realm} when set. */
    static final class Adaptive { String status, redirect_url, realm; }
    static final class Idp { String id, name; }

    static final class User {
        String id, password, pin, yubikeyId, factorsStatus;
        boolean passwordExpired, v3NotFound;
        List<String> groups = new ArrayList<>();
        Map<String, String> properties = new ConcurrentHashMap<>();
        List<Factor> factors = new ArrayList<>();
        Preferred preferredMfa;
        Adaptive adaptive;
        List<Idp> idps = new ArrayList<>();
        Map<String, Object> radiusAttributes;
        transient int throttle;

        Factor factor(String factorId) {
            return factors.stream().filter(f -> f.id.equals(factorId)).findFirst().orElse(null);
        }

        List<Factor> ofType(String type) {
            return factors.stream().filter(f -> type.equals(f.type)).collect(Collectors.toList());
        }

        String name() {
            return (properties.getOrDefault("firstName", "") + " " + properties.getOrDefault("lastName", "")).trim();
        }
    }

    List<Realm> realms = new ArrayList<>();
    Ciam ciam = new Ciam();
    /** Case-insensitive by user id (filled from the file's "users" list). */
    transient Map<String, User> users = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    @SerializedName("users")
    private List<User> userList = new ArrayList<>();

    static Data load(String file) throws IOException {
        Path path = file != null ? Path.of(file)
                : Files.exists(Path.of("users.json")) ? Path.of("users.json")
                : Files.exists(Path.of("stubs", "users.json")) ? Path.of("stubs", "users.json") : null;
        InputStream in = path != null ? Files.newInputStream(path) : Data.class.getResourceAsStream("/users.json");
        if (in == null) throw new IOException("no users file: give data=<path> or -Dstandin.data=<path>");
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            Data d = StandInServer.GSON.fromJson(r, Data.class);
            d.users = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (User u : d.userList) d.users.put(u.id, u);
            StandInServer.log("users from %s", path != null ? path.toAbsolutePath() : "the jar's /users.json");
            return d;
        }
    }

    Realm realm(String name) {
        return realms.stream().filter(r -> r.name.equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    List<String> realmNames() {
        return realms.stream().map(r -> r.name).collect(Collectors.toList());
    }

    synchronized User user(String id) {
        return id == null ? null : users.get(id);
    }

    // ---- TOTP (RFC 6238: HMAC-SHA1, 6 digits, 30 s steps) ----

    /** True when code is the TOTP of the base32 secret for the current step or the one before or after. */
    static boolean totpMatches(String base32Secret, String code) {
        if (base32Secret == null || code == null || !code.trim().matches("\\d{6}")) return false;
        long step = System.currentTimeMillis() / 30_000;
        for (long s = step - 1; s <= step + 1; s++) {
            if (totp(base32Secret, s).equals(code.trim())) return true;
        }
        return false;
    }

    static String totp(String base32Secret, long step) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(base32(base32Secret), "HmacSHA1"));
            byte[] h = mac.doFinal(java.nio.ByteBuffer.allocate(8).putLong(step).array());
            int o = h[h.length - 1] & 0xf;
            int bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
            return String.format("%06d", bin % 1_000_000);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] base32(String s) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        String clean = s.replace("=", "").replace(" ", "").toUpperCase();
        byte[] out = new byte[clean.length() * 5 / 8];
        int buffer = 0, bits = 0, n = 0;
        for (char c : clean.toCharArray()) {
            int v = alphabet.indexOf(c);
            if (v < 0) throw new IllegalArgumentException("not base32: " + s);
            buffer = (buffer << 5) | v;
            bits += 5;
            if (bits >= 8) {
                out[n++] = (byte) (buffer >> (bits - 8));
                bits -= 8;
            }
        }
        return out;
    }
}
