// Stand-in for the IdP REST client library: SAAccess, one HTTP request to <scheme>://<host>:<port>/<realm>/api/...
// per method (see stubs/API.md), the JSON reply read with Gson. Transport failures throw the unchecked
// SARestAPIException; a reply that is not a JSON object becomes {status: "not_found" on 404 else "invalid"}.
package org.secureauth.sarestapi;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import jakarta.ws.rs.core.Cookie;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Optional;

import javax.net.ssl.SSLContext;

import org.secureauth.sarestapi.data.PushAcceptStatus;
import org.secureauth.sarestapi.data.SABaseURL;
import org.secureauth.sarestapi.data.Response.AdaptiveAuthResponse;
import org.secureauth.sarestapi.data.Response.BaseResponse;
import org.secureauth.sarestapi.data.Response.FactorsResponse;
import org.secureauth.sarestapi.data.Response.ResponseObject;
import org.secureauth.sarestapi.data.Response.StatefulResponseObject;
import org.secureauth.sarestapi.data.Response.ThrottleResponse;
import org.secureauth.sarestapi.data.Response.UserProfileResponse;
import org.secureauth.sarestapi.data.UserProfile.NewUserProfile;
import org.secureauth.sarestapi.exception.SARestAPIException;
import org.secureauth.sarestapi.ssl.SATrustManagerFactory;

/**
 * Each method builds one HTTP request to the appliance URL, the current realm and an api/v path,
 * and adds the app id, key and transaction id headers when they are set. It sends the request on
 * an HttpClient built once in the constructor and maps the reply onto the given response class
 * with Gson. The timeout, used for both connecting and each request, falls back to 50000 ms when
 * the given value is not positive. When the base URL asks for SSL, TLS uses the trust managers
 * from SATrustManagerFactory. The realm is volatile and normalised by swapRealm, so " /acme/ "
 * becomes "acme". A reply that is not a JSON object becomes a made-up status object. Stateful push
 * and link calls keep the reply's first Set-Cookie so that status polls can send it back. Request
 * body entries with null values are left out.
 */
public class SAAccess {
    private static final Gson GSON = new Gson();

    private final SABaseURL baseURL;
    private final String appId;
    private final String appKey;
    private final String transactionId;
    private final Duration timeout;
    private final HttpClient http;
    private volatile String realm;

    public SAAccess(SABaseURL baseURL, String realm, String appId, String appKey, String transactionId, int timeoutMillis) {
        this.baseURL = baseURL;
        this.appId = appId;
        this.appKey = appKey;
        this.transactionId = transactionId;
        this.timeout = Duration.ofMillis(timeoutMillis > 0 ? timeoutMillis : 50_000);
        swapRealm(realm);
        HttpClient.Builder builder = HttpClient.newBuilder().connectTimeout(timeout);
        if (baseURL.isUseSSL()) {
            try {
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(null, SATrustManagerFactory.createTrustsManagersFor(baseURL), new SecureRandom());
                builder.sslContext(ssl);
            } catch (GeneralSecurityException e) {
                throw new SARestAPIException("Cannot set up TLS for " + baseURL.getApplianceURL(), e);
            }
        }
        this.http = builder.build();
    }

    /** Later calls use this realm. */
    public void swapRealm(String realm) {
        String r = realm == null ? "" : realm.trim();
        while (r.startsWith("/")) r = r.substring(1);
        while (r.endsWith("/")) r = r.substring(0, r.length() - 1);
        this.realm = r;
    }

    // ---- authentication ----

    public BaseResponse validateUserPassword(String userId, String password, String endUserIp) {
        return post("api/v1/auth/password", body("user_id", userId, "password", password, "end_user_ip", endUserIp), BaseResponse.class);
    }

    public BaseResponse validateOath(String userId, String otp, String factorId) {
        return post("api/v1/auth/oath", body("user_id", userId, "token", otp, "factor_id", factorId), BaseResponse.class);
    }

    public BaseResponse validateUserPin(String userId, String pin) {
        return post("api/v1/auth/pin", body("user_id", userId, "pin", pin), BaseResponse.class);
    }

    public ResponseObject validateUserYubicoOTPToken(String userId, String token) {
        return post("api/v1/auth/yubikey", body("user_id", userId, "token", token), ResponseObject.class);
    }

    public BaseResponse notifyAuthenticated(String userId, String result, String regMethod) {
        return post("api/v1/notify", body("user_id", userId, "result", result, "reg_method", regMethod), BaseResponse.class);
    }

    public AdaptiveAuthResponse adaptiveAuthQuery(String userId, String endUserIp) {
        return post("api/v1/adaptauth", body("user_id", userId, "end_user_ip", endUserIp), AdaptiveAuthResponse.class);
    }

    public ResponseObject updateAccessHistory(String userId, String endUserIp) {
        return post("api/v1/accesshistory", body("user_id", userId, "end_user_ip", endUserIp), ResponseObject.class);
    }

    // ---- OTP delivery ----

    public ResponseObject deliverOTPBySMS(String userId, String factorId) { return deliver("sms", userId, factorId); }
    public ResponseObject deliverOTPByPhone(String userId, String factorId) { return deliver("call", userId, factorId); }
    public ResponseObject deliverOTPByEmail(String userId, String factorId) { return deliver("email", userId, factorId); }
    public ResponseObject deliverOTPByPush(String userId, String factorId) { return deliver("push", userId, factorId); }
    public ResponseObject deliverOTPByHelpDesk(String userId, String factorId) { return deliver("help_desk", userId, factorId); }

    private ResponseObject deliver(String channel, String userId, String factorId) {
        return post("api/v1/otp/" + channel, body("user_id", userId, "factor_id", factorId), ResponseObject.class);
    }

    // ---- push / link (stateful) ----

    public StatefulResponseObject smsLink(String userId, String factorId) {
        return stateful("api/v1/link/sms", body("user_id", userId, "factor_id", factorId));
    }

    public StatefulResponseObject emailLink(String userId, String factorId) {
        return stateful("api/v1/link/email", body("user_id", userId, "factor_id", factorId));
    }

    public StatefulResponseObject sendPushToAcceptReqStateful(String userId, String factorId, String endUserIp, String companyName, String description) {
        return stateful("api/v1/push/accept", pushBody(userId, factorId, endUserIp, companyName, description));
    }

    public StatefulResponseObject sendPushToAcceptSymbolReqStateful(String userId, String factorId, String endUserIp, String companyName, String description) {
        return stateful("api/v1/push/symbol", pushBody(userId, factorId, endUserIp, companyName, description));
    }

    public StatefulResponseObject sendPushBiometricReqStateful(String biometricType, String userId, String factorId, String endUserIp, String companyName, String description) {
        JsonObject body = pushBody(userId, factorId, endUserIp, companyName, description);
        body.addProperty("biometric_type", biometricType);
        return stateful("api/v1/push/biometric", body);
    }

    public PushAcceptStatus queryPushAcceptStatusStateful(String referenceId, Cookie sessionAffinityCookie) {
        return parse(send("GET", "api/v1/push/" + seg(referenceId), null, sessionAffinityCookie), PushAcceptStatus.class);
    }

    public PushAcceptStatus verifyLinkToAcceptStatus(String linkId, Cookie sessionAffinityCookie) {
        return parse(send("GET", "api/v1/link/" + seg(linkId), null, sessionAffinityCookie), PushAcceptStatus.class);
    }

    private static JsonObject pushBody(String userId, String factorId, String endUserIp, String companyName, String description) {
        return body("user_id", userId, "factor_id", factorId, "end_user_ip", endUserIp,
                "company_name", companyName, "description", description);
    }

    private StatefulResponseObject stateful(String path, JsonObject body) {
        HttpResponse<String> reply = send("POST", path, body, null);
        StatefulResponseObject resp = parse(reply, StatefulResponseObject.class);
        resp.setSessionAffinityCookie(affinityCookie(reply));
        return resp;
    }

    /** First cookie of the reply's Set-Cookie, or an empty Cookie("", "") when there is none. */
    private static Cookie affinityCookie(HttpResponse<String> reply) {
        Optional<String> header = reply.headers().firstValue("Set-Cookie");
        if (header.isPresent()) {
            String pair = header.get().split(";", 2)[0];
            int eq = pair.indexOf('=');
            if (eq > 0) {
                return new Cookie(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
        return new Cookie("", "");
    }

    // ---- users: /users/{u}... or, for the *QP variants, /users...?userId={u} ----

    public UserProfileResponse getUserProfile(String userId) { return get(user(1, userId, ""), UserProfileResponse.class); }
    public UserProfileResponse getUserProfileQP(String userId) { return get(userQP(1, userId, ""), UserProfileResponse.class); }

    public ResponseObject updateUser(String userId, NewUserProfile profile) {
        return parse(send("PUT", user(1, userId, ""), profile, null), ResponseObject.class);
    }

    public ResponseObject updateUserQP(String userId, NewUserProfile profile) {
        return parse(send("PUT", userQP(1, userId, ""), profile, null), ResponseObject.class);
    }

    public ResponseObject passwordChange(String userId, String currentPassword, String newPassword) {
        return post(user(1, userId, "/password"), body("current_password", currentPassword, "new_password", newPassword), ResponseObject.class);
    }

    public ResponseObject passwordChangeQP(String userId, String currentPassword, String newPassword) {
        return post(userQP(1, userId, "/password"), body("current_password", currentPassword, "new_password", newPassword), ResponseObject.class);
    }

    public ThrottleResponse getThrottleReq(String userId) { return get(user(1, userId, "/throttle"), ThrottleResponse.class); }
    public ThrottleResponse getThrottleReqQP(String userId) { return get(userQP(1, userId, "/throttle"), ThrottleResponse.class); }

    public ThrottleResponse resetThrottleReq(String userId) {
        return parse(send("PUT", user(1, userId, "/throttle"), null, null), ThrottleResponse.class);
    }

    public ThrottleResponse resetThrottleReqQP(String userId) {
        return parse(send("PUT", userQP(1, userId, "/throttle"), null, null), ThrottleResponse.class);
    }

    public FactorsResponse factorsByUser(String userId) { return get(user(1, userId, "/factors"), FactorsResponse.class); }
    public FactorsResponse factorsByUserQP(String userId) { return get(userQP(1, userId, "/factors"), FactorsResponse.class); }
    public FactorsResponse factorsByUserV3(String userId) { return get(user(3, userId, "/factors"), FactorsResponse.class); }
    public FactorsResponse factorsByUserQPV3(String userId) { return get(userQP(3, userId, "/factors"), FactorsResponse.class); }

    private static String user(int version, String userId, String suffix) {
        return "api/v" + version + "/users/" + seg(userId) + suffix;
    }

    private static String userQP(int version, String userId, String suffix) {
        return "api/v" + version + "/users" + suffix + "?userId=" + seg(userId);
    }

    // ---- HTTP plumbing ----

    private <T> T get(String path, Class<T> type) {
        return parse(send("GET", path, null, null), type);
    }

    private <T> T post(String path, Object body, Class<T> type) {
        return parse(send("POST", path, body, null), type);
    }

    private HttpResponse<String> send(String method, String path, Object body, Cookie cookie) {
        URI uri = URI.create(baseURL.getApplianceURL() + "/" + realm + "/" + path);
        HttpRequest.Builder request = HttpRequest.newBuilder(uri).timeout(timeout).header("Accept", "application/json");
        if (appId != null) request.header("X-App-Id", appId);
        if (appKey != null) request.header("X-App-Key", appKey);
        if (transactionId != null) request.header("X-Transaction-Id", transactionId);
        if (cookie != null && cookie.getName() != null && !cookie.getName().isEmpty() && cookie.getValue() != null) {
            request.header("Cookie", cookie.getName() + "=" + cookie.getValue());
        }
        if (body == null) {
            request.method(method, HttpRequest.BodyPublishers.noBody());
        } else {
            request.header("Content-Type", "application/json")
                   .method(method, HttpRequest.BodyPublishers.ofString(GSON.toJson(body), StandardCharsets.UTF_8));
        }
        try {
            return http.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new SARestAPIException(method + " " + uri + " failed: " + e, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new SARestAPIException(method + " " + uri + " interrupted", e);
        }
    }

    private static <T> T parse(HttpResponse<String> reply, Class<T> type) {
        JsonObject json = null;
        try {
            JsonElement element = JsonParser.parseString(reply.body());
            if (element.isJsonObject()) json = element.getAsJsonObject();
        } catch (JsonParseException ignored) {
            // not JSON: handled below
        }
        if (json == null) {
            json = body("status", reply.statusCode() == 404 ? "not_found" : "invalid",
                    "message", "HTTP " + reply.statusCode() + " from " + reply.uri());
        }
        try {
            return GSON.fromJson(json, type);
        } catch (JsonParseException e) {
            throw new SARestAPIException("Unreadable reply from " + reply.uri() + ": " + e.getMessage(), e);
        }
    }

    private static JsonObject body(String... namesAndValues) {
        JsonObject json = new JsonObject();
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            if (namesAndValues[i + 1] != null) json.addProperty(namesAndValues[i], namesAndValues[i + 1]);
        }
        return json;
    }

    private static String seg(String value) {
        return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8).replace("+", "%20");
    }
}
