package com.branonor.radius.core;

import com.branonor.radius.server.exceptions.SACertificateException;
import com.branonor.radius.util.EncryptedUtils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SharedSecret {
    /**
     * The empty secret is a single space, not "", so it is never null and trims to empty.
     */
    private static final String EMPTY_SHARED_SECRET = " ";
    private static final Logger LOGGER = LoggerFactory.getLogger(SharedSecret.class);
    private String secret;
    
    public SharedSecret() {
        this.secret = EMPTY_SHARED_SECRET;
    }

    public SharedSecret(String secret) {
        this.secret = encrypt(secret);
    }

    public static SharedSecret createFromEncryptedSecret(String encryptedSecret) {
        SharedSecret sharedSecret = new SharedSecret();
        if (StringUtils.isNotBlank(encryptedSecret)) {
            sharedSecret.secret = encryptedSecret;
        }
        return sharedSecret;
    }

    public void updateNonEmpty(String sharedSecret) {
        if (StringUtils.isBlank(sharedSecret)) {
            throw new IllegalArgumentException("The shared secret can not be empty");
        }
        update(sharedSecret);
    }

    /**
     * The empty string is allowed and will be considered as an empty shared secret
     * @param sharedSecret unencrypted shared secret
     */
    public void update(String sharedSecret) {
        sharedSecret = StringUtils.isBlank(sharedSecret) ? EMPTY_SHARED_SECRET : sharedSecret;
        // A masked display value leaves the stored secret as it is.
        if (!EncryptedUtils.equalsEncrypted(sharedSecret)) {
            // A value over 340 characters that is not masked is taken to be ciphertext from an
            // older export and is replaced by the empty secret instead of being encrypted again.
            boolean bEncrypted = StringUtils.length(sharedSecret) > 340;
            if (bEncrypted) {
                sharedSecret = EMPTY_SHARED_SECRET;
				LOGGER.info("Failed to import a config file from RADIUS Server v20.06 or v20.03 because " +
						"a RADIUS client is configured with a specific shared secret: Set the shared secret for each " +
						"RADIUS client again as they are now using the default shared secret. ");
            } else {
                sharedSecret = encrypt(sharedSecret);
            }
            this.secret = sharedSecret;
        }
    }

    public String printMaskedSharedSecret() {
        return EncryptedUtils.getEncryptedDisplayValue(this.secret);
    }

    public void persistToServerConfiguration() {
        // Only a secret that decrypts to a non-blank value is persisted, so the empty secret and
        // secrets that cannot be decrypted are never written.
        if (StringUtils.isNotBlank(printSecret())) {
            ServerConfig.getInstance().addOrUpdateConfiguration(RadiusConstant.SHARED_SECRET.getName(), printEncryptedSharedSecret());
        }
    }
    
 	/**
 	 * Re-encrypt in the active format a secret that is still in the legacy encryption format.
 	 *
 	 * @return true when the secret was re-encrypted and this object changed,
 	 *     false when it is masked or not legacy-encrypted (see ApplianceAuthenticator#isLegacyEncrypted)
 	 */
    public boolean migrateLegacyEncryption() throws SACertificateException {
        ApplianceAuthenticator authenticator = ApplianceAuthenticator.getInstance();
        // A masked value is never migrated; only legacy ciphertext is rewritten.
        if (!EncryptedUtils.equalsEncrypted(this.secret) && authenticator.isLegacyEncrypted(this.secret)) {
            this.secret = authenticator.migrateLegacyValue(this.secret);
            return true;
        }
        return false;
    }

    public String printSecret() {
        try {
            return ApplianceAuthenticator.getInstance().decrypt(this.secret);
        } catch (SACertificateException e) {
            // An undecryptable secret falls back to the empty secret, so requests using it are rejected.
        	LOGGER.error("Failed to decrypt a stored shared secret. Access-Requests using it" +
        		" will be rejected until the shared secret is re-entered and saved in the admin UI.", e);
            return EMPTY_SHARED_SECRET;
        }
    }

    public String printEncryptedSharedSecret() {
        return this.secret;
    }
    
    private String encrypt(String text) {
	    if (StringUtils.isBlank(text)) {
	        return EMPTY_SHARED_SECRET;
	    }
		try {
		    return ApplianceAuthenticator.getInstance().encrypt(text);
		} catch (SACertificateException e) {
		    LOGGER.error(e.getMessage());
		    return EMPTY_SHARED_SECRET;
		}
	}

    public String printSecretOrDefault(String defaultSharedSecret) {
        // The stored ciphertext is never blank, since every path stores at least a single space,
        // so in practice the default is not used.
        return StringUtils.isNotBlank(this.secret) ? printSecret() : defaultSharedSecret;
    }

    
    /**
     * Update shared secret:
     * <ul>
     *     <li>If and only if this shared secret is masked, take the secret of {@code sharedSecret}</li>
     *     <li>Otherwise, do nothing</li>
     * </ul>
     * @param sharedSecret The shared secret to restore from
     */
    public void updateIfMaskedWith(SharedSecret sharedSecret) {
        if (EncryptedUtils.equalsEncrypted(this.secret)) {
            // Copies the other object's ciphertext as it is, without encrypting it again.
            this.secret = sharedSecret.secret;
        }
    }

    /**
     * Update where asterisks are allowed: a masked value is kept as is, anything else is encrypted.
     * @param sharedSecret unencrypted secret (null is treated as empty)
     */
    public void updateAsterisksAllowed(String sharedSecret) {
        sharedSecret = null == sharedSecret ? EMPTY_SHARED_SECRET : sharedSecret;
        this.secret = sharedSecret;
        if (!EncryptedUtils.equalsEncrypted(sharedSecret)) {
            this.secret = encrypt(sharedSecret);
        }
    }
    
	/**
	 * A String is compared trimmed against the stored secret.
	 *
	 * @return true if shared secrets match
	 */
    @Override
    public boolean equals(Object obj) {
        if (null == obj) {
            return false;
        } else if (obj instanceof String) {
            // A String is compared with the stored ciphertext, not with the plain secret.
            return this.secret.trim().equals(((String)obj).trim());
        } else if (!(obj instanceof SharedSecret)) {
            return false;
        }
        return this.secret.equals(((SharedSecret)obj).secret);
    }

    @Override
    public int hashCode() {
        return this.secret.hashCode();
    }
}
