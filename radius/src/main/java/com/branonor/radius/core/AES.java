/*
 * Static helper that encrypts a string under a password and reverses it. encrypt draws a fresh
 * random salt and IV for every call and derives a 256-bit key with 65536 PBKDF2 iterations.
 * decrypt splits the input at the same fixed offsets and derives the same key from the stored
 * salt. Because salt and IV are random, encrypting the same text twice gives different outputs,
 * and both decrypt.
 */
package com.branonor.radius.core;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password based AES encryption. The output is Base64 of salt (16 bytes), IV (12 bytes) and the
 * AES-GCM ciphertext with its tag; the key is derived from the password with PBKDF2.
 */
public final class AES {

	private static final String KEY_DERIVATION = "PBKDF2WithHmacSHA256";
	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	private static final int ITERATIONS = 65536;
	private static final int KEY_BITS = 256;
	private static final int SALT_LENGTH = 16;
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;
	private static final SecureRandom RANDOM = new SecureRandom();

	private AES() {
	}

	public static String encrypt(char[] password, String plainText) throws InvalidKeyException {
		byte[] salt = new byte[SALT_LENGTH];
		byte[] iv = new byte[IV_LENGTH];
		RANDOM.nextBytes(salt);
		RANDOM.nextBytes(iv);
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			// A new IV for every call matters for GCM, which must never reuse an IV with the same
			// key.
			cipher.init(Cipher.ENCRYPT_MODE, deriveKey(password, salt), new GCMParameterSpec(TAG_BITS, iv));
			byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
			// Example: a 5-byte UTF-8 text gives 5 + 16 tag bytes of ciphertext, so the buffer is
			// 16 + 12 + 21 = 49 bytes before Base64.
			return Base64.getEncoder().encodeToString(ByteBuffer.allocate(SALT_LENGTH + IV_LENGTH + cipherText.length)
					.put(salt).put(iv).put(cipherText).array());
		} catch (InvalidKeyException e) {
			// InvalidKeyException keeps its own type because the signature declares it, for
			// example when the provider refuses a 256-bit key; any other security failure becomes
			// an unchecked IllegalStateException.
			throw e;
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("AES encryption failed", e);
		}
	}

	/**
	 * Whitespace anywhere in the input, such as the line separators left by reading a file, is
	 * ignored.
	 */
	public static String decrypt(char[] password, String cipherText) throws GeneralSecurityException {
		byte[] data = Base64.getDecoder().decode(cipherText.replaceAll("\\s", ""));
		// Exactly 28 bytes passes this check and leaves an empty ciphertext, which then fails in
		// doFinal because the 16-byte tag is missing.
		if (data.length < SALT_LENGTH + IV_LENGTH) {
			throw new IllegalArgumentException("Encrypted value is too short");
		}
		ByteBuffer buffer = ByteBuffer.wrap(data);
		byte[] salt = new byte[SALT_LENGTH];
		byte[] iv = new byte[IV_LENGTH];
		byte[] encrypted = new byte[data.length - SALT_LENGTH - IV_LENGTH];
		buffer.get(salt).get(iv).get(encrypted);

		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, deriveKey(password, salt), new GCMParameterSpec(TAG_BITS, iv));
		// doFinal verifies the GCM tag, so a wrong password or altered data throws
		// AEADBadTagException instead of returning wrong text.
		return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
	}

	private static SecretKey deriveKey(char[] password, byte[] salt) throws GeneralSecurityException {
		PBEKeySpec spec = new PBEKeySpec(password, salt, ITERATIONS, KEY_BITS);
		try {
			byte[] key = SecretKeyFactory.getInstance(KEY_DERIVATION).generateSecret(spec).getEncoded();
			return new SecretKeySpec(key, "AES");
		} finally {
			// The spec's own copy of the password is cleared whether derivation succeeds or fails;
			// the caller's array is left untouched.
			spec.clearPassword();
		}
	}
}
