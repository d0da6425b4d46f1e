/*
 * Keeps the keystore and its password for protected server configuration values, and routes the
 * encryption and decryption of those values. init must run first: it derives the keystore password
 * from a secret, initializes EncryptionKeyManager on the conf directory, and opens the Windows-MY
 * store on Windows or the JKS file elsewhere. When the default alias has no key, init adds a
 * self-signed RSA key under it. encrypt always delegates to EncryptionKeyManager, while decrypt
 * also reads legacy AES-prefixed or RSA values so that migrateLegacyValue can rewrite them in the
 * new format.
 */
package com.branonor.radius.core;

import com.branonor.radius.server.exceptions.SACertificateException;
import com.branonor.radius.util.DetectOSUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.Optional;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v1CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.bc.BcRSAContentSignerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplianceAuthenticator {

	private static final Logger LOGGER = LoggerFactory.getLogger(ApplianceAuthenticator.class);
	private static final String DEFAULT_CERT_ALIAS = "generatedSecureauthRadiusServerCert";

	/**
	 * The conf directory comes from the system property when set, else the relative "conf"; it is
	 * read once at class load, so JKS_FILE keeps that location even if the property changes before
	 * init re-reads it.
	 */
	private static String confPath = Optional
			.ofNullable(System.getProperty(RadiusConstant.RADIUS_CONF_PATH.getName())).orElse("conf");
	private static File confFile = new File(confPath);
	private static File JKS_FILE = new File(confFile, "serverConfigJKS.jks");
	private static final JcaX509CertificateConverter certConverter = new JcaX509CertificateConverter();

	private String encryptionAlias;
	/**
	 * Protects both the JKS file and its key entries; because it is a digest of the secret, the
	 * same secret reopens the same store on each start.
	 */
	private char[] charHashPassword;
	private KeyStore keyStore;
	private static ApplianceAuthenticator instance;

	/**
	 * Creates the instance lazily on first call; its keystore and alias stay unset until init
	 * runs, so getCert, saveKeystore and legacy RSA decryption expect init first.
	 */
	public static ApplianceAuthenticator getInstance() {
		if (ApplianceAuthenticator.instance == null) {
			ApplianceAuthenticator.instance = new ApplianceAuthenticator();
		}
		return ApplianceAuthenticator.instance;
	}

	public void init(String secret) {
		// The password must be set before loadJKSKeystore and the key lookup below, which both use
		// it.
		charHashPassword = DigestUtils.md2Hex(secret).toCharArray();
		// Registers Bouncy Castle before generateSelfSignCertificate asks for the "BC" provider.
		Security.addProvider(new BouncyCastleProvider());

		String currentConfPath = Optional
				.ofNullable(System.getProperty(RadiusConstant.RADIUS_CONF_PATH.getName())).orElse("conf");
		
		try {
			// A failure here is only logged, so keystore setup below still runs.
			EncryptionKeyManager.getInstance().init(new File(currentConfPath));
		} catch (IOException e) {
			LOGGER.error("Failed to initialize EncryptionKeyManager", e);
		}

		try {
			if (DetectOSUtils.isWindows()) {
				keyStore = KeyStore.getInstance("Windows-MY");
				LOGGER.trace("Windows key store loaded.");
			}

			// keyStore is still null unless the Windows store was chosen; the Windows store is
			// loaded with a null stream and password, while JKS uses the hashed password.
			if (keyStore == null) {
				keyStore = loadJKSKeystore();
			} else {
				keyStore.load(null, null);
			}

			encryptionAlias = DEFAULT_CERT_ALIAS;
			// getKey returns null when the alias is absent, which triggers key generation; this
			// method does not write the JKS file, saveKeystore does.
			if (keyStore.getKey(encryptionAlias, charHashPassword) == null) {
				LOGGER.info("Certificate '{}' not found in keystore; generating self signed cert", DEFAULT_CERT_ALIAS);
				generateSelfSignCertificate(keyStore, encryptionAlias, encryptionAlias);
			}
			LOGGER.trace("Key Store successfully initialize!");

		} catch (IOException | KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException
				| CertificateException | NoSuchProviderException | OperatorCreationException e) {
			// Errors are logged rather than thrown, so init returns normally either way.
			LOGGER.error("Failed initialize appliance authenticator", e);
		}
	}

	/**
	 * Also assigns the keyStore field. When the existing file fails to load, it is deleted and an
	 * empty store replaces it, so keys in the old file and the legacy RSA values that depend on
	 * them are lost.
	 */
	private KeyStore loadJKSKeystore() throws IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException {
		keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		if (JKS_FILE.exists()) {
			try {
				keyStore.load(new FileInputStream(JKS_FILE), charHashPassword);
			} catch (IOException e) {
				LOGGER.warn("Failed to load existing keystore (password mismatch or corruption), recreating: {}", e.getMessage());
				// Delete corrupted keystore and create a new one
				JKS_FILE.delete();
				keyStore.load(null, charHashPassword);
			}
		} else {
			keyStore.load(null, charHashPassword);
		}
		return keyStore;
	}

	/**
	 * Overwrites JKS_FILE with the whole in-memory store under the same password.
	 */
	public void saveKeystore() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		try (FileOutputStream stream = new FileOutputStream(JKS_FILE)) {
			keyStore.store(stream, charHashPassword);
		}
	}

	public X509Certificate getCert(String alias) throws KeyStoreException {
		return (X509Certificate) keyStore.getCertificate(alias);
	}

	/**
	 * Builds a 2048-bit RSA key and a self-signed v1 certificate whose subject and issuer are the
	 * same name, then stores both under the alias.
	 */
	private void generateSelfSignCertificate(KeyStore ks, String alias, String dname)
			throws NoSuchProviderException, NoSuchAlgorithmException, IOException, OperatorCreationException,
			CertificateException, KeyStoreException {
		KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA", "BC");
		keyPairGenerator.initialize(2048, new SecureRandom());
		KeyPair keyPair = keyPairGenerator.generateKeyPair();

		PrivateKey privKey = keyPair.getPrivate();

		// Validity starts one day before now and ends ten years after that start, so a certificate
		// created on day D runs from D-1 to D-1 plus ten years.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_YEAR, -1);
		Date startDate = cal.getTime();
		cal.add(Calendar.YEAR, 10);
		Date endDate = cal.getTime();

		// A leading "cn=" in any case is stripped so the prefix is not doubled: "CN=foo" and "foo"
		// both become "cn=foo".
		if (dname.toLowerCase().startsWith("cn=")) {
			dname = dname.substring(3);
		}

		X500Name x500Name = new X500Name("cn=" + dname);
		// The serial number is the current time in milliseconds.
		X509v1CertificateBuilder v1CertGen = new X509v1CertificateBuilder(x500Name,
				BigInteger.valueOf(System.currentTimeMillis()), startDate, endDate, x500Name,
				SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded()));

		X509CertificateHolder certHolder = v1CertGen.build(createContentSigner(privKey));

		X509Certificate[] chain = new X509Certificate[1];

		chain[0] = certConverter.getCertificate(certHolder);

		// A self-signed key needs a chain of just its own certificate; the entry uses the same
		// password as the store.
		ks.setKeyEntry(alias, privKey, charHashPassword, chain);

	}

	/**
	 * Signs with SHA256withRSA, deriving the digest identifier from the signature identifier and
	 * converting the JCA key to the lightweight key parameter that BcRSAContentSignerBuilder
	 * needs.
	 */
	private ContentSigner createContentSigner(PrivateKey privKey) throws IOException, OperatorCreationException {
		AlgorithmIdentifier signatureAlgorithmId = new DefaultSignatureAlgorithmIdentifierFinder()
				.find("SHA256withRSA");
		AlgorithmIdentifier digestAlgorithmId = new DefaultDigestAlgorithmIdentifierFinder()
				.find(signatureAlgorithmId);
		AsymmetricKeyParameter privateKey = PrivateKeyFactory.createKey(privKey.getEncoded());
		return new BcRSAContentSignerBuilder(signatureAlgorithmId, digestAlgorithmId).build(privateKey);
	}

	/**
	 * Only null is rejected; an empty string is passed on to EncryptionKeyManager.
	 */
	public String encrypt(String value) throws SACertificateException {
		if (value == null) {
			throw new IllegalArgumentException("Encrypt value can't be empty");
		}

		return EncryptionKeyManager.getInstance().encrypt(value);
	}

	/**
	 * Tries formats in order: new format, then legacy AES, then legacy RSA.
	 */
	public String decrypt(String value) throws SACertificateException {
		if (value == null) {
			throw new IllegalArgumentException("Decrypt value can't be empty");
		}

		// Check if new format and decrypt
		if (EncryptionKeyManager.isNewFormat(value)) {
			return EncryptionKeyManager.getInstance().decrypt(value);
		}

		// Legacy format: try AES then RSA
		String key = ServerConfig.getServerConfigKey();
		try {
			// Legacy AES values carry the server config key as a prefix that also serves as the
			// password: with key "k1", "k1XYZ" decrypts "XYZ" with "k1".
			if (key != null && value.startsWith(key)) {
				return AES.decrypt(key.toCharArray(), value.substring(key.length()));
			}

			// Legacy RSA values are Base64 ciphertext for the private key under encryptionAlias,
			// decoded to UTF-8 text.
			PrivateKey pk = (PrivateKey) keyStore.getKey(encryptionAlias, charHashPassword);

			Cipher cipher = Cipher.getInstance("RSA");
			cipher.init(Cipher.DECRYPT_MODE, pk);

			byte[] decryptedData = cipher.doFinal(Base64.decodeBase64(value));
			return new String(decryptedData, StandardCharsets.UTF_8);

		} catch (Exception e) {
			// Any failure in either legacy path is wrapped and names the alias.
			throw new SACertificateException("Decryption failed with cert: " + encryptionAlias, e);
		}
	}

	/**
	 * Null and blank values are not legacy; any other value not in the new format counts as
	 * legacy, plain text included.
	 */
	public boolean isLegacyEncrypted(String value) {
		return StringUtils.isNotBlank(value) && !EncryptionKeyManager.isNewFormat(value);
	}

	/**
	 * Values in the new format or blank are returned unchanged; a decrypt failure propagates and
	 * nothing is re-encrypted.
	 */
	public String migrateLegacyValue(String value) throws SACertificateException {
		if (!isLegacyEncrypted(value)) {
			return value;
		}
		return encrypt(decrypt(value));
	}

	public static String getDefaultCertAlias() {
		return DEFAULT_CERT_ALIAS;
	}
}
