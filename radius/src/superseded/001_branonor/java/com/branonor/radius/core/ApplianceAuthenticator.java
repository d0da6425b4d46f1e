/*
 * Keeps a lazily created single instance that owns a key store, a store password derived from a
 * secret and the alias of a self-signed key. init must run first. It hashes the secret into the
 * password, registers the Bouncy Castle provider, prepares EncryptionKeyManager from the
 * configuration directory, and opens the Windows personal store on Windows or otherwise a JKS file
 * in that directory. If the alias has no key, it generates an RSA key and certificate. encrypt
 * always goes through EncryptionKeyManager, while decrypt also reads two older formats. init logs
 * failures instead of throwing, so later calls may find the key store unset or without the key.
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

/**
 * Manages appliance authentication.
 *
 */
public class ApplianceAuthenticator {

	private static final Logger LOGGER = LoggerFactory.getLogger(ApplianceAuthenticator.class);

	private static final String DEFAULT_CERT_ALIAS = "generatedSecureauthRadiusServerCert";
	private static String confPath = Optional.ofNullable(System.getProperty(RadiusConstant.RADIUS_CONF_PATH.getName())).orElse("conf");

	private static File confFile = new File(confPath);
	/**
	 * Resolved once at class load from the configuration-path property, defaulting to "conf" under
	 * the working directory. A later change to the property reaches EncryptionKeyManager in init
	 * but not this file.
	 */
	private static File JKS_FILE = new File(confFile, "serverConfigJKS.jks");

	private static final JcaX509CertificateConverter certConverter = new JcaX509CertificateConverter();

	private String encryptionAlias;
	private char[] charHashPassword;
	private KeyStore keyStore;
	
	// Instance singleton
	private static ApplianceAuthenticator instance;
	
	public static ApplianceAuthenticator getInstance() {
		
		// Creates the object without calling init, so callers still have to call init before other
		// methods.
		if (instance == null) {
			instance = new ApplianceAuthenticator(); 
		}
		
		return instance;
	}
	/**
	 * Initializes this instance of the appliance authenticator. This method must
	 * be called before invoking any other methods of this object.
	 */
	public void init(String secret) {
		
		// The hex MD2 digest of the secret protects both the key store and the key entry, so a
		// different secret cannot open an existing store.
		charHashPassword = DigestUtils.md2Hex(secret).toCharArray();
		

		// The generator below asks for the "BC" provider by name. Adding an already installed
		// provider does nothing, so init may run again.
		Security.addProvider(new BouncyCastleProvider());

		String currentConfPath = Optional.ofNullable(System.getProperty(RadiusConstant.RADIUS_CONF_PATH.getName())).orElse("conf");
		
		try {
			// On failure this is only logged, and init goes on to set up the key store.
			EncryptionKeyManager.getInstance().init(new File(currentConfPath));
		} catch (IOException e) {
			LOGGER.error("Failed to initialize EncryptionKeyManager", e);
		}
			
		try {

			if (DetectOSUtils.isWindows()) {
				keyStore = KeyStore.getInstance("Windows-MY");
				LOGGER.trace("Windows key store loaded.");
			}

			// Else load default keystore 
			if (keyStore == null) {
				keyStore = loadJKSKeystore();
			// Windows case - Initiate it	
			} else {
				// The Windows store reads its entries from the operating system, so it loads with
				// no stream and no password.
				keyStore.load(null, null);
			}

			encryptionAlias = DEFAULT_CERT_ALIAS;

			// Generate cert
			if (keyStore.getKey(encryptionAlias, charHashPassword) == null) {
				LOGGER.info("Certificate '{}' not found in keystore; generating self signed cert", DEFAULT_CERT_ALIAS);
				generateSelfSignCertificate(keyStore, encryptionAlias, encryptionAlias);
			}
		
			LOGGER.trace("Key Store successfully initialize!");
		} catch (IOException | KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException | CertificateException | NoSuchProviderException | OperatorCreationException e) {
			LOGGER.error("Failed initialize appliance authenticator", e);
		}
	}

	private KeyStore loadJKSKeystore() throws IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException {
		// Also assigns the field, so the store is set even if loading later throws.
		keyStore = KeyStore.getInstance(KeyStore.getDefaultType());

		if (JKS_FILE.exists()) {
			try (FileInputStream in = new FileInputStream(JKS_FILE)) {
				keyStore.load(in, charHashPassword);
			} catch (IOException e) {
				// Unreadable keystore or wrong password: start over with an empty one
				LOGGER.warn("Failed to load existing keystore (password mismatch or corruption), recreating: {}", e.getMessage());
				// An unreadable file or a wrong password deletes the file and starts an empty
				// store, so init then generates a new key under the alias.
				JKS_FILE.delete();
				keyStore.load(null, charHashPassword);
			}
		} else {
			keyStore.load(null, charHashPassword);
		}

		return keyStore;
	}

	/**
	 * Stores the keystore to the keystore file.
	 * 
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws IOException
	 */
	public void saveKeystore() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		try (FileOutputStream stream = new FileOutputStream(JKS_FILE)) {
			keyStore.store(stream, charHashPassword);
		}
	}

	/**
	 * Attempt to get the X509Certificate in the keystore by searching by alias
	 * 
	 * @param alias name of the certificate to fetch
	 * @return the X509Certificate related to alias, or null if not found
	 * @throws KeyStoreException for typical keystore errors
	 */
	public X509Certificate getCert(String alias) throws KeyStoreException {
		return (X509Certificate) keyStore.getCertificate(alias);
	}

	/**
	 * Generates a self-signed certificate in the supplied KeyStore.
	 *
	 */
	private void generateSelfSignCertificate(KeyStore ks, final String alias, final String dname) throws NoSuchProviderException, NoSuchAlgorithmException, IOException, OperatorCreationException, CertificateException, KeyStoreException {
		KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA", "BC");
		keyPairGenerator.initialize(2048, new SecureRandom());
		KeyPair keyPair = keyPairGenerator.generateKeyPair();
		PrivateKey privKey = keyPair.getPrivate();

		Calendar cal = Calendar.getInstance();
		// Validity starts one day before now and ends ten years after that start.
		cal.add(Calendar.DAY_OF_YEAR, -1);
		Date startDate = cal.getTime();
		cal.add(Calendar.YEAR, 10);
		Date endDate = cal.getTime();

		// be ultra safe and remove cn if user put a value there
		String tmp = dname;
		// Drops a leading "cn=" in any case, so "CN=host" becomes "cn=host" rather than
		// "cn=CN=host".
		if (tmp.toLowerCase().startsWith("cn=")) {
			tmp = tmp.substring(3);
		}

		X500Name x500Name = new X500Name("cn=" + tmp);

		// Version 1 certificate with the same name as issuer and subject, using the current time
		// in milliseconds as serial number.
		X509v1CertificateBuilder v1CertGen = new X509v1CertificateBuilder(x500Name, BigInteger.valueOf(System.currentTimeMillis()), startDate, endDate, x500Name, SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded()));

		// initialize
		ContentSigner sigGen = createContentSigner(privKey);

		// generate the certificate
		X509CertificateHolder certHolder = v1CertGen.build(sigGen);

		X509Certificate[] chain = new X509Certificate[1];

		// convert to JRE certificate
		chain[0] = certConverter.getCertificate(certHolder);

		// Stored under the alias with the store password and a one-certificate chain, replacing
		// any entry of that name.
		ks.setKeyEntry(alias, privKey, charHashPassword, chain);
	}

	private ContentSigner createContentSigner(PrivateKey privKey) throws IOException, OperatorCreationException {
		AlgorithmIdentifier signatureAlgorithmId = new DefaultSignatureAlgorithmIdentifierFinder().find("SHA256withRSA");
		AlgorithmIdentifier digestAlgorithmId = new DefaultDigestAlgorithmIdentifierFinder().find(signatureAlgorithmId);

		// The Bouncy Castle signer needs its own key form, so the JCA key is rebuilt from its
		// encoded bytes.
		AsymmetricKeyParameter privateKey = PrivateKeyFactory.createKey(privKey.getEncoded());

		return new BcRSAContentSignerBuilder(signatureAlgorithmId, digestAlgorithmId).build(privateKey);
	}

	public String encrypt(String value) throws SACertificateException {
		// Only null is rejected, and an empty string is passed on.
		if (value == null) {
			throw new IllegalArgumentException("Encrypt value can't be empty");
		}
		
		return EncryptionKeyManager.getInstance().encrypt(value);
	}

	public String decrypt(String value) throws SACertificateException {

		if (value == null) {
			throw new IllegalArgumentException("Decrypt value can't be empty");
		}

		// Formats are tried in order: EncryptionKeyManager's format, then text prefixed with the
		// server configuration key, then Base64 RSA ciphertext.
		if (EncryptionKeyManager.isNewFormat(value)) {
			return EncryptionKeyManager.getInstance().decrypt(value);
		}

		// Older formats: value prefixed with the config key, or RSA-encrypted Base64
		String key = ServerConfig.getServerConfigKey();
		try {
			if (key != null) {
				if (value.startsWith(key)) {
					// The prefix is removed and the rest is AES-decrypted using the configuration
					// key as password.
					return AES.decrypt(key.toCharArray(), value.substring(key.length()));
				}
			}
			// Reads the private key under the alias with the store password, and decodes the
			// Base64 text into the cipher input. Any failure here, including a missing key, is
			// rethrown as SACertificateException naming the alias.
			PrivateKey pk = (PrivateKey) keyStore.getKey(encryptionAlias, charHashPassword);
			Cipher cipher = Cipher.getInstance("RSA");
			cipher.init(Cipher.DECRYPT_MODE, pk);
			byte[] decryptedData = cipher.doFinal(Base64.decodeBase64(value));
			return new String(decryptedData, StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new SACertificateException("Decryption failed with cert: " + encryptionAlias, e);
		}
	}

	public static String getDefaultCertAlias() {
        return DEFAULT_CERT_ALIAS;
    }
}
