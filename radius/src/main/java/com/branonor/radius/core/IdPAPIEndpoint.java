package com.branonor.radius.core;

import com.branonor.radius.server.exceptions.SACertificateException;
import com.branonor.radius.util.EncryptedUtils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Repesent a IdP API endpoint.
 *
 */
public class IdPAPIEndpoint extends Endpoint {
    private static final Logger LOGGER = LoggerFactory.getLogger(IdPAPIEndpoint.class);

    private String address;
    private String backupAddress;
    private String realm;
    private String appId;
    private String appKey;
    private String oidcClientId;
    private boolean enabled = true;

    private static final String DEFAULT_ADDRESS = "localhost";
    private static final String ADDRESS_FIELD = "Primary IdP Host";
    private static final String REALM_FIELD = "IdP Realm";
    private static final String APP_ID_FIELD = "API Application ID";
    private static final String APP_KEY_FIELD = "API Application Key";

    public IdPAPIEndpoint() {
        this(new IPV4Hostname(DEFAULT_ADDRESS));
    }

    /**
     * @param address the address as an IPV4 Hostname
     */
    public IdPAPIEndpoint(IPV4Hostname address) {
        this.address = address.printHostRemovingProtocol();
    }

    /**
     * Create a clone version of the idp endpoint that has encrypted appid and appkey values.
     *
     * NOTE : This should never be used on the clone to encrypt the fields or the fields would be doubly encrypted
     *
     * @return a clone copy of the endpoint encrypted
     * @throws SACertificateException
     * @throws CloneNotSupportedException
     */
    public IdPAPIEndpoint encryptedClone() throws SACertificateException, CloneNotSupportedException {
        // Only appId and appKey are replaced on the copy; this object keeps its plain values.
        final IdPAPIEndpoint eClone = (IdPAPIEndpoint) this.clone();
        eClone.appId = ApplianceAuthenticator.getInstance().encrypt(this.appId);
        eClone.appKey = ApplianceAuthenticator.getInstance().encrypt(this.appKey);
        return eClone;

    }

    /**
     * This method will decrypt the values in the current object.
     *
     * NOTE : Only use this in an infantile phase of a Clone object
     */
    public void decryptFields() {
        try {
            appId = ApplianceAuthenticator.getInstance().decrypt(appId);
            appKey = ApplianceAuthenticator.getInstance().decrypt(appKey);
            // Forces an id to be issued once the fields are restored.
            getId(); // call this to force the id to populate
        } catch (SACertificateException e) {
            LOGGER.error(e.getMessage());
        }
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(IPV4Hostname address) {
        validateField(address, ADDRESS_FIELD);
        this.address = address.printHostRemovingProtocol();
    }

    public String getBackupAddress() {
        return backupAddress;
    }

    /**
     * Sets the backup address, allowing null.
     *
     * @param backupAddress the address as an IPV4 Hostname
     */
    public void setBackupAddress(IPV4Hostname backupAddress) {
        if (backupAddress != null) {
            this.backupAddress = backupAddress.printHostRemovingProtocol();
        } else {
            this.backupAddress = null;
        }
    }

    public String getRealm() {
        return realm;
    }

    public void setRealm(String realm) {
        validateField(realm, REALM_FIELD);
        this.realm = realm;
    }

    public String getAppId() {
        // Returns a display form of the stored value; getAppId_ returns the raw stored value.
        return EncryptedUtils.getEncryptedDisplayValue(appId);
    }

    public void setAppId(String appId) {
        validateField(appId, APP_ID_FIELD);
        // The new value goes through EncryptedUtils together with the current stored value, so the
        // stored value can be kept depending on what is passed in.
        this.appId = EncryptedUtils.keepEncryptedOrValue(appId, this.appId);
    }

    public String getAppKey() {
        return EncryptedUtils.getEncryptedDisplayValue(appKey);
    }

    public void setAppKey(String appKey) {
        validateField(appKey, APP_KEY_FIELD);
        this.appKey = EncryptedUtils.keepEncryptedOrValue(appKey, this.appKey);
    }

    public String getOidcClientId() {
        // Null is turned into an empty string and stored on first read.
        if (oidcClientId == null) {
            oidcClientId = "";
        }
        return oidcClientId;
    }

    public void setOidcClientId(final String oidcClientId) {
        this.oidcClientId = oidcClientId;
    }

    @Override
    public boolean equals(Object to) {
        if (to instanceof IdPAPIEndpoint) {
            final IdPAPIEndpoint obj = (IdPAPIEndpoint) to;
            if (address == null) {
                return obj.address == null;
            }
            if (realm == null) {
                return address.equals(obj.address) && obj.realm == null;
            }
            // Only address and realm decide equality; keys, backup address and enabled are
            // ignored.
            return address.equals(obj.address) && realm.equals(obj.realm);
        }
        return false;
    }

    @Override
    public String getUrl() {
        // A null realm produces a URL ending in "/null".
        return address != null && !address.isEmpty() ? "https://" + address + "/" + realm : "";
    }

    public String getAppId_() {
        return appId;
    }

    public String getAppKey_() {
        return appKey;
    }

    /**
     * This method transfer from the given 'from' Object the encrypted values
     * of the parameters that are missing (null or blank) in this object.
     * @param from the IdPAPIEndpoint object to copy the values from
     */
    public void transferUnchangedCrypt(IdPAPIEndpoint from) {
        // Blank fields take the encrypted values held by the other endpoint.
        if (appId == null || appId.trim().length() == 0) {
            this.appId = from.appId;
        }
        if (appKey == null || appKey.trim().length() == 0) {
            this.appKey = from.appKey;
        }
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public String toString() {
        return "IdPAPIEndpoint{" +
                "address='" + address + '\'' +
                ", backupAddress='" + backupAddress + '\'' +
                ", realm='" + realm + '\'' +
                ", enabled=" + enabled +
                '}';
    }
    
    private void validateField(Object field, String fieldName) throws IllegalArgumentException {
        // Checks the text form of the value, so an IPV4Hostname with an empty host is rejected.
        if (field == null || StringUtils.isBlank(field.toString())) {
            throw new IllegalArgumentException("The " + fieldName + " is required.");
        }
    }
}
