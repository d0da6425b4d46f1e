package com.branonor.radius.core;

import com.google.gson.Gson;
import com.branonor.radius.server.exceptions.SACertificateException;
import com.branonor.radius.util.ParserUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages CIAM endpoints for the Radius Server.
 * This class loads CIAM endpoints from ServerConfig and provides methods to access, add and persist them.
 *
 *
 */
public class CIAMEndpointManager {

    private static final Logger logger = LoggerFactory.getLogger(CIAMEndpointManager.class);
    
    private List<CIAMEndpoint> ciamEndpoints;

    
    /**
     * Singleton instance holder
     */
    private static CIAMEndpointManager instance;

     /**
      * Gets the singleton instance of CIAMEndpointManager.
      * Loads CIAM endpoints from ServerConfig.
      * 
      * @return the CIAMEndpointManager instance
      */
    public static synchronized CIAMEndpointManager getInstance() {
        if (instance == null) {
            instance = new CIAMEndpointManager();
        }
        return instance;
    }

    public static synchronized void reload() {
        // The cached instance is dropped before the clearCacheFor call, and the next getInstance
        // call re-reads endpoints from ServerConfig. References to the old instance keep the old
        // list.
        instance = null;
        CIAMEndpoint.clearCacheFor(CIAMEndpoint.class);
        getInstance();
    }

    private CIAMEndpointManager() {
        loadCiamEndpoints();
    }
    /**
     * Loads CIAM endpoints from ServerConfig.
     */
    private void loadCiamEndpoints() {
        // Load from server config
        String endpointsString = ServerConfig.getInstance().getServerConfig(RadiusConstant.CIAM_ENDPOINTS);
        if (endpointsString == null) {
            ciamEndpoints = new ArrayList<CIAMEndpoint>();
            logger.debug("No CIAM endpoints configured, initialized empty list");
        } else {
            ciamEndpoints = ParserUtils.parseCiamEndpointsFromString(endpointsString);
            logger.info("Loaded {} CIAM endpoint(s) from configuration", ciamEndpoints.size());
        }
        // Endpoints loaded from imported encrypted properties are not decrypted here, and their
        // secrets stay as stored. In that case each id is only read.
        if(isEndpointsFromImportSettings()) {
            ciamEndpoints.forEach(CIAMEndpoint::getId);
        } else {
            ciamEndpoints.forEach(CIAMEndpoint::decryptFields);
        }


    }

    public boolean isEndpointsFromImportSettings() {
        return ServerConfig.getInstance().isLoadEncryptedServerProperties();
    }

    /**
     * Gets all CIAM endpoints.
     * 
     * @return list of all CIAM endpoints
     */
    public List<CIAMEndpoint> getCiamEndpoints() {
        // This returns the live list, not a copy. Changes made through it show up in this manager
        // and are persisted.
        return ciamEndpoints;
    }
    
    /**
     * Gets all enabled CIAM endpoints.
     * Runtime should only use enabled endpoints.
     * 
     * @return list of enabled CIAM endpoints
     */
    public List<CIAMEndpoint> getEnabledCiamEndpoints() {
        List<CIAMEndpoint> enabledEndpoints = new ArrayList<>();
        for (CIAMEndpoint endpoint : ciamEndpoints) {
            if (endpoint.isEnabled()) {
                enabledEndpoints.add(endpoint);
            }
        }
        return enabledEndpoints;
    }
    
    /**
     * Adds a new CIAM endpoint.
     * 
     * @param ciamEndpoint the CIAM endpoint to add
     */
    public void addCiamEndpoint(CIAMEndpoint ciamEndpoint) {
        ciamEndpoints.add(ciamEndpoint);
        logger.debug("Added CIAM endpoint: {}", ciamEndpoint);
    }

    /**
     * Converts CIAM Endpoints to json for ServerConfig persistence.
     */
    public void persistEndpointProperties() throws SACertificateException, CloneNotSupportedException {

        // Only encrypted clones are serialized, so plaintext secrets are never written to the
        // configuration.
        List<CIAMEndpoint> eClones = new ArrayList<>();
        for(CIAMEndpoint ep : ciamEndpoints) {
            eClones.add(ep.encryptedClone());
        }
        Gson gson = new Gson();
        String endpointsJson = gson.toJson(eClones);
        
        ServerConfig.getInstance().addOrUpdateConfiguration(RadiusConstant.CIAM_ENDPOINTS.getName(), endpointsJson);
        logger.info("Persisted {} CIAM endpoint(s) to configuration", ciamEndpoints.size());
    }
    
    /**
     * Looks up a CIAM endpoint by its ID.
     *
     * @param endpointId The ID of the CIAM endpoint to retrieve
     * @return The CIAM endpoint with the specified ID, or a disabled default endpoint if not found
     */
    public CIAMEndpoint getCiamEndpointById(int endpointId) {
        // The comparison uses the shifted id from getId, so callers must pass that value. Example:
        // a stored id of 5 is found with 1005. A disabled default endpoint is returned instead of
        // null.
        return ciamEndpoints.stream()
                .filter(ep -> ep.getId().equals(endpointId))
                .findFirst()
                .orElseGet(() -> {
                    logger.warn("CIAM endpoint with ID {} not found, returning disabled default", endpointId);
                    CIAMEndpoint defaultEp = new CIAMEndpoint();
                    defaultEp.setEnabled(false);
                    return defaultEp;
                });
    }

    public Optional<CIAMEndpoint> getEnabledDefaultCiamEndpoint() {
        // The "default" endpoint is the first enabled one in list order. The result is empty when
        // none is enabled.
        return ciamEndpoints.stream()
                .filter(CIAMEndpoint::isEnabled)
                .findFirst();
    }
}
