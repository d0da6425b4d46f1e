/*
 * Mutable form object for an IdP realm. The constructor copies an IdPAPIEndpoint into plain fields
 * for the admin UI, and toBusinessObject builds a new IdPAPIEndpoint from what was submitted.
 * Addresses stay text here and are wrapped in IPV4Hostname only on conversion. Unlike the CIAM
 * view, no stored endpoint is read during conversion.
 */
package com.branonor.radius.admin.web.entities;

import com.branonor.radius.core.IPV4Hostname;
import com.branonor.radius.core.IdPAPIEndpoint;

import org.apache.commons.lang3.StringUtils;

/**
 * Form view of an IdP realm; the application id and key are shown masked.
 */
public class IdpApiEndpointView {
    private Integer id;
    private String address;
    private String backupAddress;
    private String realm;
    private String appId;
    private String appKey;
    private String oidcClientId;
    /**
     * A new, empty form starts enabled.
     */
    private boolean enabled = true;

    public IdpApiEndpointView() {
    }

    public IdpApiEndpointView(IdPAPIEndpoint endpoint) {
        this.id = endpoint.getId();
        this.address = endpoint.getAddress();
        // The backup address is kept as returned; toBusinessObject maps a blank one back to null.
        this.backupAddress = endpoint.getBackupAddress();
        this.realm = endpoint.getRealm();
        this.appId = endpoint.getAppId();
        this.appKey = endpoint.getAppKey();
        this.oidcClientId = endpoint.getOidcClientId();
        this.enabled = endpoint.isEnabled();
    }

    /**
     * Masked keys come back as blank values, which transferUnchangedCrypt fills from the stored realm.
     */
    public IdPAPIEndpoint toBusinessObject() {
        IdPAPIEndpoint endpoint = new IdPAPIEndpoint();
        endpoint.setId(id);
        // The main address is wrapped as submitted, with no blank check, unlike backupAddress
        // below.
        endpoint.setAddress(new IPV4Hostname(address));
        // A null, empty or spaces-only backup address, such as an untouched form field, becomes
        // null so no backup host is set; any other text is wrapped in IPV4Hostname.
        endpoint.setBackupAddress(StringUtils.isBlank(backupAddress) ? null : new IPV4Hostname(backupAddress));
        endpoint.setRealm(realm);
        endpoint.setAppId(appId);
        // The key is copied exactly as submitted, so a blank value from a masked field reaches the
        // new object still blank.
        endpoint.setAppKey(appKey);
        endpoint.setOidcClientId(oidcClientId);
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

    public String getBackupAddress() {
        return backupAddress;
    }

    public void setBackupAddress(String backupAddress) {
        this.backupAddress = backupAddress;
    }

    public String getRealm() {
        return realm;
    }

    public void setRealm(String realm) {
        this.realm = realm;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getOidcClientId() {
        return oidcClientId;
    }

    public void setOidcClientId(String oidcClientId) {
        this.oidcClientId = oidcClientId;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
