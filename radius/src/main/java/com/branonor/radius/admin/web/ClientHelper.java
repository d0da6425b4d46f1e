package com.branonor.radius.admin.web;

import com.branonor.radius.core.CIAMEndpointManager;
import com.branonor.radius.core.Endpoint;
import com.branonor.radius.core.IdPEndpointManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The realms and CIAM endpoints a RADIUS client can be bound to.
 */
public class ClientHelper {

    public List<Endpoint> getAllEndpoints() {
        List<Endpoint> endpoints = new ArrayList<>(IdPEndpointManager.getInstance().getApiEndpoints());
        endpoints.addAll(CIAMEndpointManager.getInstance().getCiamEndpoints());
        return endpoints;
    }

    /**
     * An id is an IdP one unless a CIAM endpoint holds it.
     */
    public boolean isIdpEndpoint(int endpointId) {
        return getAllEndpoints().stream().noneMatch(e -> e.getId() == endpointId && !e.isIdP());
    }
}
