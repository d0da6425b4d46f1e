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
 * Singleton class that manages and abstracts all the access to the configuration
 * relating to external IdP API endpoints.
 */
public class IdPEndpointManager {
	private final static Logger logger = LoggerFactory.getLogger(IdPEndpointManager.class);
	private List<IdPAPIEndpoint> apiEndpoints;
	private static IdPEndpointManager instance;	
	
	/**
	 * Lazily creates the shared instance; synchronized with reload so callers never see a
	 * half-built manager.
	 */
	public static synchronized IdPEndpointManager getInstance() {
		if (instance == null) {
			instance = new IdPEndpointManager();
		}
		return instance;
	}
	
	/**
	 * Drops the current instance and the endpoint ID cache, then rebuilds from the current server
	 * configuration. Lists obtained earlier from getApiEndpoints keep the old endpoints.
	 */
	public static synchronized void reload() {
		instance = null;
		IdPAPIEndpoint.clearCacheFor(IdPAPIEndpoint.class);
		getInstance();
	}
	
    private IdPEndpointManager() {
    	loadApiEndpoints();
    }
    
    /**
     * Load all configured endpoints.
     */
    private void loadApiEndpoints() {
		// First the new property
		String epString = ServerConfig.getInstance().getServerConfig(RadiusConstant.API_ENDPOINTS);
		// Without the list property, falls back to the single-host properties; if no host is set
		// either, the list stays empty rather than null.
		if (epString == null) {
			// Then if not found, try with the old one.
	    	apiEndpoints = new ArrayList<>();
	    	String idpHost = ServerConfig.getInstance().getServerConfig(RadiusConstant.HOST);
	    	if (idpHost != null) {
	    		IdPAPIEndpoint endpoint = new IdPAPIEndpoint();
	    		endpoint.setAddress(new IPV4Hostname(idpHost));
	    		endpoint.setRealm(ServerConfig.getInstance().getServerConfig(RadiusConstant.API_REALM));
	    		endpoint.setAppId(ServerConfig.getInstance().getServerConfig(RadiusConstant.API_APP_ID));
	    		endpoint.setAppKey(ServerConfig.getInstance().getServerConfig(RadiusConstant.API_APP_KEY));
	    		apiEndpoints.add(endpoint);
	    	}
		}
		else {
			// If api_endpoints (new list) exists, de-serialize it
			apiEndpoints = ParserUtils.parseIdPFromString(epString);
		}
		
		// Imported settings keep their values as loaded and only get an ID assigned; otherwise
		// stored values are decrypted in place, so this must run exactly once per load.
		if (isAPIEndpointsFromImportSettings()) {
			// Call getId just to store an unseen ID for this property
			apiEndpoints.forEach(IDPojo::getId);
		}
		else {			
			// Decrypt api_endpoints values back to properties
			apiEndpoints.forEach(IdPAPIEndpoint::decryptFields);
		}
    }
    
    /**
     * Utility method to retrieve if API endpoints configuration was 
     * created in import settings.
     * 
     * @return <code>true</code> if encrypted server properties are loaded.
     */
    public boolean isAPIEndpointsFromImportSettings() {
    	return ServerConfig.getInstance().isLoadEncryptedServerProperties();
    }
    
    /**
     * Returns the live list, so changes by callers affect this manager.
     */
    public List<IdPAPIEndpoint> getApiEndpoints() {
    	return apiEndpoints;
    }
    
    public List<IdPAPIEndpoint> getEnabledApiEndpoints() {
		ArrayList<IdPAPIEndpoint> enabledEndpoints = new ArrayList<IdPAPIEndpoint>();
		for (IdPAPIEndpoint endpoint: apiEndpoints) {
			if (endpoint.isEnabled()) {
				enabledEndpoints.add(endpoint);
			}
		}    	
    	return enabledEndpoints;
    }
	
	/**
	 * Adds in memory only; persistEndpointProperties must be called to store it.
	 */
	public void addIdPAPIEndpoint(IdPAPIEndpoint idPAPIEndpoint) {
		apiEndpoints.add(idPAPIEndpoint);
	}

	/**
	 * Each endpoint is serialized from an encrypted clone, so the in-memory endpoints keep their
	 * decrypted values.
	 */
	public void persistEndpointProperties() throws SACertificateException, CloneNotSupportedException {
		// Serialize
		List<IdPAPIEndpoint> eClones = new ArrayList<IdPAPIEndpoint>();
		for (IdPAPIEndpoint ep: apiEndpoints) {
			eClones.add(ep.encryptedClone());
		}
		Gson gson = new Gson();
		ServerConfig.getInstance().addOrUpdateConfiguration(RadiusConstant.API_ENDPOINTS.getName(), gson.toJson(eClones));
	}
	
	/**
	 * Never returns null: an unknown ID yields a new disabled endpoint that is not added to the
	 * list.
	 */
	public IdPAPIEndpoint getIdPAPIEndpointById(int endpointId) {
		IdPAPIEndpoint ep = IdPAPIEndpoint.getById(IdPAPIEndpoint.class, endpointId);
		
		if (ep == null) {
			// Non-existing endpoint requested, create a non enabled dummy one
			ep = new IdPAPIEndpoint();
			ep.setEnabled(false);
		}
		
		return ep;
	}
	
	/**
	 * Get default (first) enabled endpoint.
	 * 
	 * @return The default endpoint.
	 */
	public Optional<IdPAPIEndpoint> getEnabledDefaultApiEndpoint() {
		// Order of the configured list decides the default; empty when nothing is enabled.
		return apiEndpoints.stream().filter(e -> e.isEnabled()).findFirst();
	}
    
}
