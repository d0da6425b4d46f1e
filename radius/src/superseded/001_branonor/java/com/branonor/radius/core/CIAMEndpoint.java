/*
 * Describes a CIAM endpoint by address, port, tenant and workspace, starting from the defaults
 * localhost, 8443, Default, Default and disabled. Setters reject null values, and blank ones for
 * strings. getUrl joins the fields into an https URL, and getId shifts the inherited ID into the
 * range that Endpoint.isIdP treats as non-IdP.
 */
package com.branonor.radius.core;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a CIAM endpoint configuration.
 */
public class CIAMEndpoint extends Endpoint {
    private static final Logger LOGGER = LoggerFactory.getLogger(CIAMEndpoint.class);

    private static final String DEFAULT_ADDRESS = "localhost";
    private static final int DEFAULT_PORT = 8443;
    private static final String DEFAULT_TENANT = "Default";
    private static final String DEFAULT_WORKSPACE = "Default";
    private static final boolean DEFAULT_ENABLED = false;

    private static final String ADDRESS_FIELD = "CIAM Address";
    private static final String PORT_FIELD = "CIAM Port";
    private static final String TENANT_FIELD = "CIAM Tenant";
    private static final String WORKSPACE_FIELD = "CIAM Workspace";

    private String address = DEFAULT_ADDRESS;
    private Integer port = DEFAULT_PORT;
    private String tenant = DEFAULT_TENANT;
    private String workspace = DEFAULT_WORKSPACE;
    private boolean enabled = DEFAULT_ENABLED;

    public CIAMEndpoint() {
    }

    /**
     * The address goes through the same validation as setAddress, so null or blank throws
     * IllegalArgumentException.
     */
    public CIAMEndpoint(String address) {
        this();
        setAddress(address);
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        validateField(address, ADDRESS_FIELD);
        this.address = address;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        validateField(port, PORT_FIELD);
        this.port = port;
    }

    public String getTenant() {
        return tenant;
    }

    public void setTenant(String tenant) {
        validateField(tenant, TENANT_FIELD);
        this.tenant = tenant;
    }

    public String getWorkspace() {
        return workspace;
    }

    public void setWorkspace(String workspace) {
        validateField(workspace, WORKSPACE_FIELD);
        this.workspace = workspace;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public String getUrl() {
        if (address == null || address.isEmpty()) {
            return "";
        }
        return String.format("https://%s:%d/%s/%s", address, port, tenant, workspace);
    }

    @Override
    public Integer getId() {
        // IDPojo numbers this class from 1000 upwards in its own cache, so a base ID of 1000
        // becomes 2000 and 1500 becomes 2500. Base IDs of 2000 or more, such as ones set through
        // setId, are returned unchanged. Whenever the base is at least 1000 the result is at least
        // 2000, which makes isIdP false.
        final Integer baseId = super.getId();
        if (baseId < 2000) {
            return baseId + 1000;
        }
        return baseId;
    }

    private void validateField(Object field, String fieldName) throws IllegalArgumentException {
        // Only strings are checked for blankness, so a non-null Integer port of any value passes.
        if (field == null || (field instanceof String && StringUtils.isBlank((String) field))) {
            throw new IllegalArgumentException("The " + fieldName + " is required.");
        }
    }

    @Override
    public boolean equals(Object to) {
        if (to instanceof CIAMEndpoint) {
            final CIAMEndpoint obj = (CIAMEndpoint) to;
            // Null fields match only null, and the comparison stops at the first null field, so
            // port counts only when address, tenant and workspace are all set.
            if (address == null) {
                return obj.address == null;
            }
            if (tenant == null) {
                return address.equals(obj.address) && obj.tenant == null;
            }
            if (workspace == null) {
                return address.equals(obj.address) && tenant.equals(obj.tenant) && obj.workspace == null;
            }
            return address.equals(obj.address) && tenant.equals(obj.tenant) && workspace.equals(obj.workspace) && port.equals(obj.port);
        }
        return false;
    }

    @Override
    public String toString() {
        return "CIAMEndpoint{" +
                "address='" + address + '\'' +
                ", port=" + port +
                ", tenant='" + tenant + '\'' +
                ", workspace='" + workspace + '\'' +
                ", enabled=" + enabled +
                '}';
    }
}
