package com.branonor.radius.core;

import com.google.gson.Gson;
import com.branonor.radius.util.ParserUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton manager for CIAM endpoint configurations.
 */
public class CIAMEndpointManager {
    private static final Logger logger = LoggerFactory.getLogger(CIAMEndpointManager.class);
    private List<CIAMEndpoint> ciamEndpoints;
    private static CIAMEndpointManager instance;

    /**
     * Retrieves the singleton instance of CIAMEndpointManager.
     *
     * @return the singleton instance
     */
    public static synchronized CIAMEndpointManager getInstance() {
        if (instance == null) {
            instance = new CIAMEndpointManager();
        }
        return instance;
    }

    /**
     * Reloads the CIAM endpoint configurations.
     */
    public static synchronized void reload() {
        instance = null;
        // The id cache is cleared before rebuilding so reloaded endpoints are numbered again from
        // the minimum id instead of after the old ones.
        CIAMEndpoint.clearCacheFor(CIAMEndpoint.class);
        getInstance();
    }

    /**
     * Private constructor to load CIAM endpoints from configuration.
     */
    private CIAMEndpointManager() {
        loadCiamEndpoints();
    }

    /**
     * Loads CIAM endpoints from server configuration.
     */
    private void loadCiamEndpoints() {
        // A missing setting gives an empty, mutable list so addCiamEndpoint works without a prior
        // configuration.
        final String endpointsString = ServerConfig.getInstance().getServerConfig(RadiusConstant.CIAM_ENDPOINTS);
        if (endpointsString == null) {
            ciamEndpoints = new ArrayList<>();
            logger.debug("No CIAM endpoints configured, initialized empty list");
        } else {
            ciamEndpoints = ParserUtils.parseCiamEndpointsFromString(endpointsString);
            logger.info("Loaded {} CIAM endpoint(s) from configuration", ciamEndpoints.size());
        }
        if (isEndpointsFromImportSettings()) {
            // Calling getId forces each endpoint to be issued an id now, in list order, so
            // numbering follows the imported order.
            ciamEndpoints.forEach(CIAMEndpoint::getId); // this will issue the id to the endpoint
        }
    }

    /**
     * Checks if the endpoints were imported from import settings.
     *
     * @return true if endpoints are loaded from encrypted properties, false otherwise
     */
    public boolean isEndpointsFromImportSettings() {
        return ServerConfig.getInstance().isLoadEncryptedServerProperties();
    }

    /**
     * Gets all CIAM endpoints.
     *
     * @return list of CIAM endpoints
     */
    public List<CIAMEndpoint> getCiamEndpoints() {
        // The live list is returned; changes made by callers affect this manager directly.
        return ciamEndpoints;
    }

    /**
     * Gets all enabled CIAM endpoints.
     *
     * @return list of enabled CIAM endpoints
     */
    public List<CIAMEndpoint> getEnabledCiamEndpoints() {
        final ArrayList<CIAMEndpoint> enabledEndpoints = new ArrayList<>();
        for (final CIAMEndpoint endpoint : ciamEndpoints) {
            if (endpoint.isEnabled()) {
                enabledEndpoints.add(endpoint);
            }
        }
        return enabledEndpoints;
    }

    /**
     * Adds a new CIAM endpoint.
     *
     * @param ciamEndpoint the endpoint to add
     */
    public void addCiamEndpoint(final CIAMEndpoint ciamEndpoint) {
        ciamEndpoints.add(ciamEndpoint);
        logger.debug("Added CIAM endpoint: {}", ciamEndpoint);
    }

    /**
     * Persists all endpoint properties to server configuration.
     *
     * @throws CloneNotSupportedException if cloning fails
     */
    public void persistEndpointProperties() throws CloneNotSupportedException {
        final Gson gson = new Gson();
        // The whole list is written as JSON under one key, replacing any earlier value.
        final String endpointsJson = gson.toJson(ciamEndpoints);
        ServerConfig.getInstance().addOrUpdateConfiguration(RadiusConstant.CIAM_ENDPOINTS.getName(), endpointsJson);
        logger.info("Persisted {} CIAM endpoint(s) to configuration", ciamEndpoints.size());
    }

    /**
     * Retrieves a CIAM endpoint by its ID.
     * If the endpoint is not found, returns a disabled default endpoint.
     *
     * @param endpointId the ID of the endpoint to retrieve
     * @return the CIAM endpoint or a disabled default endpoint
     */
    public CIAMEndpoint getCiamEndpointById(int endpointId) {
        // Matches against the shifted id reported by CIAMEndpoint.getId, i.e. values of 2000 and
        // up.
        return ciamEndpoints.stream()
                .filter(ep -> ep.getId().equals(endpointId))
                .findFirst()
                .orElseGet(() -> {
                    logger.warn("CIAM endpoint with ID {} not found, returning disabled default", endpointId);
                    // The fallback endpoint is never added to the list, but constructing it still
                    // registers the class in the id cache.
                    final CIAMEndpoint defaultEp = new CIAMEndpoint();
                    defaultEp.setEnabled(false);
                    return defaultEp;
                });
    }

    /**
     * Retrieves the default enabled CIAM endpoint.
     *
     * @return an Optional containing the default enabled endpoint, or empty if none exists
     */
    public Optional<CIAMEndpoint> getEnabledDefaultCiamEndpoint() {
        // The first enabled endpoint in list order is taken as the default.
        return ciamEndpoints.stream()
                .filter(CIAMEndpoint::isEnabled)
                .findFirst();
    }

}
