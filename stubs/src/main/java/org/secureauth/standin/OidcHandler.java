// Stand-in for the OIDC handler service the RADIUS server's OIDC flow calls (oidc.handler.base.url):
// /alive, /requestOIDC?url=&appid=&host= -> {url, uuid}, /checkStatus?uuid= -> {authenticated};
// opening the returned url (/standin/oidc/<uuid>) plays the user's sign-in and marks that uuid authenticated.
package org.secureauth.standin;

import static org.secureauth.standin.StandInServer.obj;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class OidcHandler implements HttpHandler {
    private final int port;
    /** uuid -> signed in yet. */
    private final Map<String, Boolean> requests = new ConcurrentHashMap<>();

    OidcHandler(StandInServer server) {
        this.port = server.oidcPort;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = StandInServer.query(ex);
        if (path.equals("/alive")) {
            StandInServer.json(ex, 200, obj("alive", true));
        } else if (path.equals("/requestOIDC")) {
            if (q.getOrDefault("url", "").isBlank()) {
                StandInServer.json(ex, 400, obj("message", "url is required"));
                return;
            }
            String uuid = UUID.randomUUID().toString();
            requests.put(uuid, false);
            String url = "http://127.0.0.1:" + port + "/standin/oidc/" + uuid;
            StandInServer.log("OIDC request %s (idp %s, appid %s, host %s): the user signs in by opening %s",
                    uuid, q.get("url"), q.get("appid"), q.get("host"), url);
            StandInServer.json(ex, 200, obj("url", url, "uuid", uuid));
        } else if (path.equals("/checkStatus")) {
            Boolean done = requests.get(q.getOrDefault("uuid", ""));
            StandInServer.json(ex, 200, obj("authenticated", Boolean.TRUE.equals(done)));
        } else if (path.startsWith("/standin/oidc/") && requests.containsKey(path.substring(14))) {
            // Opening this page marks the request authenticated without any credentials or
            // identity-provider round trip, unlike a real OpenID Connect sign-in, where the
            // provider must authenticate the user before the flow can succeed.
            requests.put(path.substring(14), true);
            StandInServer.log("OIDC request %s signed in", path.substring(14));
            StandInServer.text(ex, 200, "Stand-in OIDC sign-in done. Go back to the RADIUS client and press Enter.\n");
        } else {
            StandInServer.json(ex, 404, obj("message", "Unknown OIDC handler call"));
        }
    }
}
