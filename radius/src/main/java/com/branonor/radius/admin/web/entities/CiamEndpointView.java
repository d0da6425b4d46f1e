/*
 * Mutable form object for the admin UI. The constructor copies a CIAMEndpoint field by field, and
 * toBusinessObject builds a new CIAMEndpoint from the submitted fields. Only the client secret
 * does not round-trip plainly: the form is filled from getClientSecret, but on the way back the
 * submitted value is weighed against the stored raw secret by EncryptedUtils.keepEncryptedOrValue.
 */
package com.branonor.radius.admin.web.entities;

import com.branonor.radius.core.CIAMEndpoint;
import com.branonor.radius.core.CIAMEndpointManager;
import com.branonor.radius.util.EncryptedUtils;

/**
 * Form view of a CIAM endpoint; the client secret is shown masked.
 */
public class CiamEndpointView {
    private Integer id;
    private String address;
    private Integer port;
    private String tenant;
    private String workspace;
    private String clientId;
    private String clientSecret;
    /**
     * A new, empty form starts enabled.
     */
    private boolean enabled = true;

    public CiamEndpointView() {
    }

    public CiamEndpointView(CIAMEndpoint endpoint) {
        this.id = endpoint.getId();
        this.address = endpoint.getAddress();
        this.port = endpoint.getPort();
        this.tenant = endpoint.getTenant();
        this.workspace = endpoint.getWorkspace();
        this.clientId = endpoint.getClientId();
        this.clientSecret = endpoint.getClientSecret();
        this.enabled = endpoint.isEnabled();
    }

    /**
     * A masked secret keeps the one the stored endpoint of the same id holds.
     */
    public CIAMEndpoint toBusinessObject() {
        // The stored endpoint is read before anything else, so this method needs id to name an
        // endpoint the manager already holds; the lookup result is dereferenced without a check.
        String storedSecret = CIAMEndpointManager.getInstance().getCiamEndpointById(id).getRawClientSecret();
        CIAMEndpoint endpoint = new CIAMEndpoint();
        endpoint.setId(id);
        endpoint.setAddress(address);
        endpoint.setPort(port);
        endpoint.setTenant(tenant);
        endpoint.setWorkspace(workspace);
        endpoint.setClientId(clientId);
        // The submitted secret is compared with getRawClientSecret of the stored endpoint, not
        // with the getClientSecret value the form was filled from.
        endpoint.setClientSecret(EncryptedUtils.keepEncryptedOrValue(clientSecret, storedSecret));
        endpoint.setEnabled(enabled);
        return endpoint;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public String getTenant() {
        return tenant;
    }

    public void setTenant(String tenant) {
        this.tenant = tenant;
    }

    public String getWorkspace() {
        return workspace;
    }

    public void setWorkspace(String workspace) {
        this.workspace = workspace;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
