/*
 * Talks over HTTP to a handler at baseUrl through a Spring RestTemplate. requestOIDC gets a URL
 * and a uuid for an IdP and app id, and checkStatus reads the authentication flag recorded for
 * such a uuid.
 */
package com.branonor.radius.api;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.RestTemplate;

public class OIDCApiAccess {
    private static final Logger logger = LoggerFactory.getLogger(OIDCApiAccess.class);

    private final RestTemplate restTemplate;
    private final String baseUrl;

    public OIDCApiAccess(String baseUrl) {
        this.baseUrl = baseUrl;
        this.restTemplate = new RestTemplate();
    }

    /**
     * The authenticated value goes through toString and parseBoolean, so true in any letter case
     * gives true and any other value gives false. A null body or a missing key throws
     * RuntimeException, and non-2xx replies make RestTemplate throw its own exception first.
     */
    public boolean checkStatus(String uuid) {
        @SuppressWarnings("unchecked")
        Map<String, Object> response = restTemplate.getForObject(
            baseUrl + "/checkStatus?uuid={uuid}",
            Map.class,
            uuid
        );

        if (response != null && response.get("authenticated") != null) {
            return Boolean.parseBoolean(response.get("authenticated").toString());
        }
        throw new RuntimeException("Invalid response from OIDC checkStatus");
    }

    public record OIDCRequest(String url, String uuid) {}

    /**
     * baseUrl is both the request target and the host query value, and the template variables are
     * URI-encoded when RestTemplate expands them. Both url and uuid must be present, or a
     * RuntimeException follows.
     */
    public OIDCRequest requestOIDC(String idp, String appId) {
        @SuppressWarnings("unchecked")
        Map<String, String> response = restTemplate.getForObject(
            baseUrl + "/requestOIDC?url={idp}&appid={appId}&host={baseUrl}",
            Map.class,
            idp,
            appId,
            baseUrl
        );

        if (response != null && response.get("url") != null && response.get("uuid") != null) {
            return new OIDCRequest(response.get("url"), response.get("uuid"));
        }
        throw new RuntimeException("Invalid response from OIDC handler");
    }
}
