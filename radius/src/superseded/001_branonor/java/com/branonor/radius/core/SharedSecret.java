/*
 * Holds a RADIUS shared secret in encrypted form, encrypting and decrypting it through
 * ApplianceAuthenticator, with a single space standing for no secret. The constructors and update
 * encrypt plain text, while createFromEncryptedSecret stores text as given. The print methods
 * return the decrypted, masked or stored form.
 */
package com.branonor.radius.core;

import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static org.apache.commons.lang3.StringUtils.length;

import com.branonor.radius.server.exceptions.SACertificateException;
import com.branonor.radius.util.EncryptedUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SharedSecret {

    /**
     * A single space is blank to isBlank, so every blank check here treats it as no secret.
     */
    private static final String EMPTY_SHARED_SECRET = " ";

    private static final Logger LOGGER = LoggerFactory.getLogger(SharedSecret.class);

    private String secret;

    public SharedSecret() {
        secret = EMPTY_SHARED_SECRET;
    }

    public SharedSecret(String secret) {
        this.secret = encrypt(secret);
    }

    /**
     * Stores the text as is, without encrypting it; blank input keeps the single space.
     */
    public static SharedSecret createFromEncryptedSecret(String encryptedSecret) {
        SharedSecret sharedSecret = new SharedSecret();

        if (isNotBlank(encryptedSecret)) {
            sharedSecret.secret = encryptedSecret;
        }

        return sharedSecret;
    }

    public void updateNonEmpty(String sharedSecret) {
        if (isBlank(sharedSecret)) {
            throw new IllegalArgumentException("The shared secret can not be empty");
        }

        update(sharedSecret);
    }

    /**
     * Blank input becomes the single space, and text that EncryptedUtils.equalsEncrypted accepts
     * leaves the stored value unchanged. Other text longer than 340 characters, for example 400,
     * is replaced by the single space with a log line; shorter text is encrypted and stored.
     */
    public void update(String sharedSecret) {
        sharedSecret = isBlank(sharedSecret) ? EMPTY_SHARED_SECRET : sharedSecret;

        if (!EncryptedUtils.equalsEncrypted(sharedSecret)) {
            boolean bEncrypted = length(sharedSecret) > 340;
            if (bEncrypted) {
                sharedSecret = EMPTY_SHARED_SECRET;
                LOGGER.info("Failed to import a config file from RADIUS Server v20.06 or v20.03 " +
                    "because a RADIUS client is configured with a specific shared secret: Set the shared secret for each RADIUS client again as they are now using the default shared secret. ");
            } else {
                sharedSecret = encrypt(sharedSecret);
            }

            secret = sharedSecret;
        }
    }

    public String printMaskedSharedSecret() {
        return EncryptedUtils.getEncryptedDisplayValue(secret);
    }

    public void persistToServerConfiguration() {
        if (isNotBlank(printSecret())) {
            ServerConfig.getInstance().addOrUpdateConfiguration(
                RadiusConstant.SHARED_SECRET.getName(), printEncryptedSharedSecret()
            );
        }
    }

    /**
     * A failed decryption is logged and gives the single space.
     */
    public String printSecret() {
        try {
            return ApplianceAuthenticator.getInstance().decrypt(secret);
        } catch (SACertificateException e) {
            LOGGER.error(e.getMessage());
        }
        return EMPTY_SHARED_SECRET;
    }

    public String printEncryptedSharedSecret() {
        return secret;
    }

    /**
     * Blank text returns the single space without calling the authenticator; a failed encryption
     * also gives the single space.
     */
    private String encrypt(String text) {
        if (isBlank(text)) {
            return EMPTY_SHARED_SECRET;
        } else {
            try {
                return ApplianceAuthenticator.getInstance().encrypt(text);
            } catch (SACertificateException e) {
                LOGGER.error(e.getMessage());
            }
        }
        return EMPTY_SHARED_SECRET;
    }

    public String printSecretOrDefault(String defaultSharedSecret) {
        // The stored value is checked, so a secret holding the single space returns the default.
        return isNotBlank(this.secret) ? printSecret() : defaultSharedSecret;
    }

    /**
     * Copies the other secret's stored form only when this one's stored value passes
     * equalsEncrypted.
     */
    public void updateIfMaskedWith(SharedSecret sharedSecret) {
        if (EncryptedUtils.equalsEncrypted(this.secret)) {
            this.secret = sharedSecret.secret;
        }
    }

    /**
     * Null becomes the single space; text that passes equalsEncrypted is stored unencrypted, and
     * anything else is encrypted.
     */
    public void updateAsterisksAllowed(String sharedSecret) {
        sharedSecret = null == sharedSecret ? EMPTY_SHARED_SECRET : sharedSecret;
        this.secret = sharedSecret;
        if (!EncryptedUtils.equalsEncrypted(sharedSecret)) {
            this.secret = encrypt(sharedSecret);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (null == obj) {
            return false;
        }

        // A String argument is compared, both sides trimmed, to the stored encrypted form, not to
        // the decrypted text.
        if (obj instanceof String) {
            return this.secret.trim().equals(((String) obj).trim());
        }

        if (!(obj instanceof SharedSecret)) {
            return false;
        }

        return this.secret.equals(((SharedSecret) obj).secret);
    }

    @Override
    public int hashCode() {
        return this.secret.hashCode();
    }
}
