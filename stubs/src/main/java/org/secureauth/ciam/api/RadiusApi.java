// Stand-in for the CIAM client library: the RADIUS session API, one HTTP request per method under the ApiClient's
// base URI (see stubs/API.md). A non-2xx reply or a transport failure throws ApiException.
package org.secureauth.ciam.api;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.secureauth.ciam.client.ApiClient;
import org.secureauth.ciam.client.ApiException;
import org.secureauth.ciam.model.RadiusCreateSessionRequest;
import org.secureauth.ciam.model.RadiusOTPRequest;
import org.secureauth.ciam.model.RadiusPasswordRequest;
import org.secureauth.ciam.model.RadiusSelectIDPRequest;
import org.secureauth.ciam.model.RadiusSelectMethodRequest;
import org.secureauth.ciam.model.RadiusSessionResponse;
import org.secureauth.ciam.model.RadiusTOTPRequest;

/**
 * Sends each RADIUS session call as one JSON HTTP request built from the ApiClient's base URI,
 * read timeout and optional request interceptor, and reads the reply into a RadiusSessionResponse
 * with Gson. Session-scoped calls go through session(), which rejects a null sessionId or state
 * with a 400 ApiException before any request is sent, and percent-encodes both with spaces as %20.
 * A non-2xx status, a transport failure, an interruption, an empty body or unreadable JSON each
 * end in ApiException.
 */
public class RadiusApi {
    private static final Gson GSON = new Gson();
    private final ApiClient apiClient;

    public RadiusApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public RadiusSessionResponse createRadiusSession(RadiusCreateSessionRequest body) throws ApiException {
        return call("POST", "/radius/sessions", body);
    }

    public RadiusSessionResponse submitRadiusPassword(String sessionId, String state, RadiusPasswordRequest body) throws ApiException {
        return call("POST", session(sessionId, "/password", state), body);
    }

    public RadiusSessionResponse submitRadiusTOTP(String sessionId, String state, RadiusTOTPRequest body) throws ApiException {
        return call("POST", session(sessionId, "/totp", state), body);
    }

    public RadiusSessionResponse submitRadiusOTP(String sessionId, String state, RadiusOTPRequest body) throws ApiException {
        return call("POST", session(sessionId, "/otp", state), body);
    }

    public RadiusSessionResponse selectRadiusIDP(String sessionId, String state, RadiusSelectIDPRequest body) throws ApiException {
        return call("POST", session(sessionId, "/idp", state), body);
    }

    public RadiusSessionResponse selectRadiusMethod(String sessionId, String state, RadiusSelectMethodRequest body) throws ApiException {
        return call("POST", session(sessionId, "/method", state), body);
    }

    public RadiusSessionResponse cancelRadiusSession(String sessionId, String state) throws ApiException {
        return call("DELETE", session(sessionId, "", state), null);
    }

    public RadiusSessionResponse pollRadiusSessionStatus(String sessionId, String state) throws ApiException {
        return call("GET", session(sessionId, "", state), null);
    }

    private static String session(String sessionId, String suffix, String state) throws ApiException {
        if (sessionId == null) throw new ApiException(400, "Missing the required parameter 'sessionId'");
        if (state == null) throw new ApiException(400, "Missing the required parameter 'state'");
        return "/radius/sessions/" + enc(sessionId) + suffix + "?state=" + enc(state);
    }

    private RadiusSessionResponse call(String method, String path, Object body) throws ApiException {
        URI uri = URI.create(apiClient.getBaseUri() + path);
        HttpRequest.Builder request = HttpRequest.newBuilder(uri).header("Accept", "application/json");
        if (apiClient.getReadTimeout() != null) request.timeout(apiClient.getReadTimeout());
        if (body == null) {
            request.method(method, HttpRequest.BodyPublishers.noBody());
        } else {
            request.header("Content-Type", "application/json")
                   .method(method, HttpRequest.BodyPublishers.ofString(GSON.toJson(body), StandardCharsets.UTF_8));
        }
        if (apiClient.getRequestInterceptor() != null) apiClient.getRequestInterceptor().accept(request);
        HttpResponse<String> reply;
        try {
            reply = apiClient.getHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new ApiException(method + " " + uri + " failed: " + e, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ApiException(method + " " + uri + " interrupted", e);
        }
        String text = reply.body() == null ? "" : reply.body();
        if (reply.statusCode() / 100 != 2) {
            throw new ApiException(reply.statusCode(), errorMessage(reply.statusCode(), text));
        }
        try {
            RadiusSessionResponse response = GSON.fromJson(text, RadiusSessionResponse.class);
            if (response == null) throw new ApiException(reply.statusCode(), "Empty reply from " + uri);
            return response;
        } catch (JsonParseException e) {
            throw new ApiException(reply.statusCode(), "Unreadable reply from " + uri + ": " + e.getMessage());
        }
    }

    /** The reply's "message" when it is a JSON object carrying one, else the HTTP status and body. */
    private static String errorMessage(int code, String text) {
        try {
            JsonElement json = JsonParser.parseString(text);
            if (json.isJsonObject() && json.getAsJsonObject().has("message")
                    && json.getAsJsonObject().get("message").isJsonPrimitive()) {
                return json.getAsJsonObject().get("message").getAsString();
            }
        } catch (JsonParseException ignored) {
            // not JSON
        }
        return "HTTP " + code + (text.isEmpty() ? "" : ": " + text);
    }

    private static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
