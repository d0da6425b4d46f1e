/*
 * Singleton that holds one AES key, loaded by init from a Base64 file in the conf directory, and
 * uses it to encrypt and decrypt configuration secrets with AES-GCM. init must run before encrypt
 * or decrypt; both read the key through requireKey and throw SACertificateException until it is
 * set. The key field is volatile, so a key stored by the synchronized init is seen by threads
 * calling encrypt and decrypt without locking. isNewFormat lets callers tell values written here
 * by their prefix, and decrypt refuses any value without it.
 */
package com.branonor.radius.core;

import com.branonor.radius.server.exceptions.SACertificateException;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the random AES key used for configuration secrets in the conf directory and encrypts with
 * AES-GCM. Values it writes are "ENC2:" followed by Base64 of the 12-byte IV and the ciphertext with
 * its tag.
 */
public class EncryptionKeyManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(EncryptionKeyManager.class);

	private static final String PREFIX = "ENC2:";
	private static final String KEY_FILE_NAME = "encryption.key";
	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	private static final int KEY_LENGTH = 32;
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final EncryptionKeyManager INSTANCE = new EncryptionKeyManager();

	private volatile SecretKey key;

	private EncryptionKeyManager() {
	}

	public static EncryptionKeyManager getInstance() {
		return INSTANCE;
	}

	public static boolean isNewFormat(String value) {
		// Null and any text that does not start with the prefix give false.
		return value != null && value.startsWith(PREFIX);
	}

	/**
	 * Loads the key from the conf directory, creating the directory and a new key file when they
	 * do not exist yet.
	 */
	public synchronized void init(File confDir) throws IOException {
		Path keyFile = confDir.toPath().resolve(KEY_FILE_NAME);
		// A zero-length file is treated like a missing one; a file with any content is read and
		// validated, never replaced.
		if (!Files.exists(keyFile) || Files.size(keyFile) == 0) {
			Files.createDirectories(confDir.toPath());
			createKeyFile(keyFile);
		}
		byte[] keyBytes;
		try {
			// trim drops a trailing newline or spaces, so a key file edited by hand still decodes.
			keyBytes = Base64.getDecoder().decode(new String(Files.readAllBytes(keyFile), StandardCharsets.US_ASCII).trim());
		} catch (IllegalArgumentException e) {
			throw new IOException("Encryption key file " + keyFile + " is not valid Base64", e);
		}
		// Only a 32-byte key, for AES-256, is accepted; a file holding, say, 16 bytes is rejected
		// rather than used as a shorter key.
		if (keyBytes.length != KEY_LENGTH) {
			throw new IOException("Encryption key file " + keyFile + " does not hold a " + KEY_LENGTH + "-byte key");
		}
		// The key is replaced only after every check passes, so a failed re-init leaves any
		// earlier key in place.
		key = new SecretKeySpec(keyBytes, "AES");
		LOGGER.trace("Encryption key loaded from {}", keyFile);
	}

	/**
	 * An empty key file, left by an interrupted first start, is filled as if it were missing: no
	 * value can have been encrypted with it.
	 */
	private void createKeyFile(Path keyFile) throws IOException {
		byte[] keyBytes = new byte[KEY_LENGTH];
		RANDOM.nextBytes(keyBytes);
		if (Files.exists(keyFile)) {
			LOGGER.warn("Encryption key file {} is empty; a new key is written", keyFile);
		} else {
			try {
				// Readable by the owner only where the file system supports it.
				Files.createFile(keyFile, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
			} catch (UnsupportedOperationException e) {
				// Without POSIX attribute support the file is created with the file system's
				// default permissions.
				Files.createFile(keyFile);
			}
		}
		// The file exists by now in both branches, which WRITE without CREATE needs;
		// TRUNCATE_EXISTING makes the key the file's only content.
		Files.write(keyFile, Base64.getEncoder().encode(keyBytes), StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
		LOGGER.info("New encryption key created in {}", keyFile);
	}

	public String encrypt(String plain) throws SACertificateException {
		SecretKey currentKey = requireKey();
		byte[] iv = new byte[IV_LENGTH];
		// A fresh 12-byte IV for every value, because under one long-lived GCM key an IV must
		// never repeat.
		RANDOM.nextBytes(iv);
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, currentKey, new GCMParameterSpec(TAG_BITS, iv));
			byte[] cipherText = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
			// Example: an 8-byte secret gives 8 + 16 tag bytes, so 12 + 24 = 36 bytes, which
			// Base64 writes as 48 characters after the prefix.
			return PREFIX + Base64.getEncoder().encodeToString(
					ByteBuffer.allocate(IV_LENGTH + cipherText.length).put(iv).put(cipherText).array());
		} catch (GeneralSecurityException e) {
			throw new SACertificateException("Encryption failed", e);
		}
	}

	public String decrypt(String cipher) throws SACertificateException {
		if (!isNewFormat(cipher)) {
			throw new SACertificateException("Value is not in the " + PREFIX + " format");
		}
		SecretKey currentKey = requireKey();
		try {
			// Only the part after the prefix is decoded, trimmed of surrounding whitespace;
			// invalid Base64 throws IllegalArgumentException, which is caught below.
			byte[] data = Base64.getDecoder().decode(cipher.substring(PREFIX.length()).trim());
			// A value shorter than the IV is rejected here; one that holds the IV but fewer than
			// 16 tag bytes fails later in doFinal.
			if (data.length < IV_LENGTH) {
				throw new SACertificateException("Encrypted value is too short");
			}
			Cipher aes = Cipher.getInstance(TRANSFORMATION);
			// The IV is taken from the first 12 bytes of data in place, and doFinal reads the
			// ciphertext after it.
			aes.init(Cipher.DECRYPT_MODE, currentKey, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
			return new String(aes.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			// A wrong key, altered data and bad Base64 all surface as the same exception, with the
			// cause attached.
			throw new SACertificateException("Decryption failed", e);
		}
	}

	private SecretKey requireKey() throws SACertificateException {
		// The volatile field is read once into a local so the null check and the return see the
		// same key.
		SecretKey currentKey = key;
		if (currentKey == null) {
			throw new SACertificateException("EncryptionKeyManager is not initialized");
		}
		return currentKey;
	}
}
