package com.branonor.radius.core;

import com.branonor.radius.server.exceptions.SACertificateException;
import com.branonor.radius.util.EncryptedUtils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a CIAM-specific endpoint configuration.
 * This class extends Endpoint and adds CIAM-specific fields like
 * tenant, workspace, and enabled status.
 *
 *
 */
public class CIAMEndpoint extends Endpoint {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(CIAMEndpoint.class);
    
    // Constants for default values and field names to avoid duplication
    private static final String DEFAULT_ADDRESS = "localhost";
    private static final int DEFAULT_PORT = 8443;
    private static final String DEFAULT_TENANT = "Default";
    private static final String DEFAULT_WORKSPACE = "Default";
    private static final boolean DEFAULT_ENABLED = true;

    private static final String ADDRESS_FIELD = "CIAM Address";
    private static final String PORT_FIELD = "CIAM Port";
    private static final String TENANT_FIELD = "CIAM Tenant";
    private static final String WORKSPACE_FIELD = "CIAM Workspace";
    private static final String CLIENT_ID_FIELD = "CIAM Client ID";
    private static final String CLIENT_SECRET_FIELD = "CIAM Client Secret";
    
    private String address = DEFAULT_ADDRESS;
    private Integer port = DEFAULT_PORT;
    private String tenant = DEFAULT_TENANT;
    private String workspace = DEFAULT_WORKSPACE;
    private boolean enabled = DEFAULT_ENABLED;
    private String clientId;
    private String clientSecret;

    public CIAMEndpoint() {
        super();
    }
    public CIAMEndpoint(String address){
        this();
        setAddress(address);
    }
    /**
     * Gets the CIAM address to connect to.
     *
     * @return the CIAM address
     */
    public String getAddress() {
        return address;
    }
    /**
     * Sets the CIAM address to connect to.
     *
     * @param address the CIAM address
     * @throws IllegalArgumentException if address is null, empty, or contains only whitespace
     */
    public void setAddress(String address) {
        // The setters reject null and blank values, but field defaults and Gson-loaded values do
        // not pass through them. That is why getUrl and equals still handle null fields.
        validateField(address, ADDRESS_FIELD);
        this.address = address;
    }

    /**
     * Gets the port.
     *
     * @return the port
     */
    public Integer getPort() {
        return port;
    }

    /**
     * Sets the port.
     *
     * @param port the port
     * @throws IllegalArgumentException if port is null
     */
    public void setPort(Integer port) {
        validateField(port, PORT_FIELD);
        this.port = port;
    }

    /**
     * Gets the tenant.
     *
     * @return the tenant
     */
    public String getTenant() {
        return tenant;
    }

    /**
     * Sets the tenant.
     *
     * @param tenant the tenant
     * @throws IllegalArgumentException if tenant is null, empty, or contains only whitespace
     */
    public void setTenant(String tenant) {
        validateField(tenant, TENANT_FIELD);
        this.tenant = tenant;
    }
    
    /**
     * Gets the workspace.
     *
     * @return the workspace
     */
    public String getWorkspace() {
        return workspace;
    }
    
    /**
     * Sets the workspace.
     *
     * @param workspace the workspace
     * @throws IllegalArgumentException if workspace is null, empty, or contains only whitespace
     */
    public void setWorkspace(String workspace) {
        validateField(workspace, WORKSPACE_FIELD);
        this.workspace = workspace;
    }
    
    /**
     * Gets the enabled status.
     * This field is used to control which CIAM endpoints are used for runtime operations.
     *
     * @return true if the endpoint is enabled
     */
    @Override
    public boolean isEnabled() {
        return enabled;
    }
    
    /**
     * Sets the enabled status.
     *
     * @param enabled true if the endpoint is enabled
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Gets the complete CIAM server URL by combining the address, port, tenant, and workspace.
     * If the address is not defined, the endpoint is cut off from further operations.
     * @return the complete URL formatted as "https://{address}:{port}/{tenant}/{workspace}" if address exists, otherwise an empty string
     */
    @Override
    public String getUrl() {
        return address != null && !address.isEmpty() ?
            String.format("https://%s:%d/%s/%s", address, port, tenant, workspace) :
            "";
    }

    /**
     * Gets the endpoint id; ids below 2000 are shifted up by 1000.
     *
     * @return the endpoint id
     */
    @Override
    public Integer getId() {
        Integer baseId = super.getId();
        // Ids under 2000 are shifted by 1000 on every read, so 5 is reported as 1005 while 2500
        // stays 2500. The stored id is not changed. A null base id throws NullPointerException
        // here.
        if (baseId < 2000) {
            return baseId + 1000;
        }
        return baseId;
    }

    /**
     * Gets the client ID, ensuring it's not null.
     * If clientId is null, it returns an empty string.
     *
     * @return the client ID
     */
    public String getClientId() {
        // This returns "" rather than null so UI code can use the value directly. getRawClientId
        // returns the raw value.
        return this.clientId == null ? "" : this.clientId;
    }

    /**
     * Sets the client ID.
     *
     * @param clientId the client ID
     */
    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    /**
     * Gets the client secret for UI display.
     *
     * @return the display value of the client secret
     */
   public String getClientSecret() {
        // This returns a display form, not the secret. Code that needs the real value must use
        // getRawClientSecret.
        return EncryptedUtils.getEncryptedDisplayValue(this.clientSecret);
   }

    /**
     * Sets the client secret.
     * If the provided value is the obfuscated version of the stored secret,
     * it will not update the field to prevent overwriting the actual value
     * with the obfuscated version.
     *
     * @param clientSecret the client secret
     */
    public void setClientSecret(String clientSecret) {
        // When the incoming value is the display form of the stored secret, the stored secret is
        // kept. This lets a form round-trip without overwriting it.
        this.clientSecret = EncryptedUtils.keepEncryptedOrValue(clientSecret, this.clientSecret);
    }
    public String getRawClientId() {
        return this.clientId;
    }

    public String getRawClientSecret() {
        return this.clientSecret;
    }
    public CIAMEndpoint encryptedClone() throws SACertificateException, CloneNotSupportedException {
        // The clone is encrypted so the in-memory endpoint keeps its plaintext secret while the
        // persisted copy does not.
        CIAMEndpoint eClone = (CIAMEndpoint)this.clone();
        if (this.clientSecret != null) {
            eClone.clientSecret = ApplianceAuthenticator.getInstance().encrypt(this.clientSecret);
        }
        return eClone;
    }

    public void decryptFields() {
        getId(); // call this to force the id to populate
        try {
            if (this.clientSecret != null) {
                // If decryption fails, the error is logged and the secret keeps its previous,
                // still-encrypted value.
                this.clientSecret = ApplianceAuthenticator.getInstance().decrypt(this.clientSecret);
            }
        } catch (SACertificateException e) {
            LOGGER.error(e.getMessage());
        }
    }
    /**
     * Validates that a field is not null and, if it is a string, not blank.
     *
     * @param field The field to validate
     * @param fieldName The name of the field for error messages
     * @throws IllegalArgumentException if the field is null or blank
     */
    private void validateField(Object field, String fieldName) throws IllegalArgumentException{
        if (field == null || (field instanceof String && StringUtils.isBlank((String)field))) {
            throw new IllegalArgumentException("The " + fieldName + " is required.");
        }
    }
    /**
     * Determines if this CIAMEndpoint is equal to another object.
     * Two CIAMEndpoint objects are considered equal if they have the same address, tenant, workspace, and port.
     *
     * @param to The object to compare with this CIAMEndpoint
     * @return true if the objects are equal, false otherwise
     */
    @Override
    public boolean equals(Object to) {
        // Fields are compared only as far as the first null one. Two endpoints with null address
        // are equal regardless of the other fields, and port is compared only when address, tenant
        // and workspace are all non-null. enabled, the client id and the secret are never
        // compared.
        if (!(to instanceof CIAMEndpoint obj)) {
            return false;
        }
        
        if (this.address == null) {
            return obj.address == null;
        }
        
        if (this.tenant == null) {
            return this.address.equals(obj.address) && obj.tenant == null;
        }
        if (this.workspace == null) {
            return this.address.equals(obj.address) &&
                   this.tenant.equals(obj.tenant) &&
                   obj.workspace == null;
        }
        
        return this.address.equals(obj.address) &&
               this.tenant.equals(obj.tenant) &&
               this.workspace.equals(obj.workspace) &&
               this.port.equals(obj.port);
    }

    /**
     * Returns a string representation of this CIAMEndpoint.
     *
     * @return a string representation
     */
    @Override
    public String toString() {
        // The client secret is left out of this text, so it can be logged.
        return "CIAMEndpoint{" +
                "address='" + address + '\'' +
                ", port=" + port +
                ", tenant='" + tenant + '\'' +
                ", workspace='" + workspace + '\'' +
                ", enabled=" + enabled +
                (clientId != null ? ", clientId='" + clientId + "'" : "") +
                '}';
    }
}
