package com.branonor.radius.core;

/**
 * Abstract class to represent an endpoint, extended by IdP and CIAM Endpoints;
 * a default id is automatically applied.
 */
public abstract class Endpoint extends IDPojo {
    
    /**
     * @return endpoint's URL
     */
    public abstract String getUrl();
    
    /**
     * @return endpoint enabled status
     */
    public abstract boolean isEnabled();

    /**
     * Idp endpoints have ids < 2000 and Ciam endpoints have ids n >= 2000.
     * @return if this endpoint is an IdPAPIEndpoint
     */
    public boolean isIdP() {
        return this.getId() < 2000;
    }
}
