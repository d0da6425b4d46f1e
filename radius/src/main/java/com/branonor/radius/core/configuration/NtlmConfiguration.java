/*
 * Holds the NTLM domain, domain controller and service account settings, and reads and writes them
 * as a properties file in which every value is AES-encrypted with a caller-supplied secret. Every
 * field starts as "", and the file constructor chains to the default one, so a read failure leaves
 * an all-empty configuration. The fluent setters reject null or blank input. Account name and host
 * name share one combined "ntlm-account" entry: asMap joins them for writing and
 * initFromProperties splits them back on load. Encryption or decryption failures are logged and
 * turn into "".
 */
package com.branonor.radius.core.configuration;

import com.google.common.collect.Maps;
import com.branonor.radius.core.AES;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NtlmConfiguration {
    private static final Logger logger = LoggerFactory.getLogger(NtlmConfiguration.class);

    /**
     * Property keys used both in the file and in asMap; the values stored under them in the file
     * are always the encrypted form.
     */
    private static final String NTLM_DOMAIN = "ntlm-domain";
    private static final String NTLM_DC = "ntlm-dc";
    private static final String NTLM_DC_NAME = "ntlm-dc-name";
    private static final String NTLM_ACCOUNT = "ntlm-account";
    private static final String NTLM_PASSWORD = "ntlm-password";

    private String domain;
    private String domainController;
    private String domainControllerName;
    private String serviceAccountName;
    private String serviceAccountPassword;
    /**
     * Has no property key of its own; it is persisted only inside the combined account entry built
     * by buildNtlmAccount.
     */
    private String serviceAccountHostName;

    public NtlmConfiguration() {
        this.domain = "";
        this.domainController = "";
        this.domainControllerName = "";
        this.serviceAccountName = "";
        this.serviceAccountPassword = "";
        this.serviceAccountHostName = "";
    }

    /**
     * A missing or unreadable file is logged, not thrown, and the fields keep the "" values set by
     * this(); a value that fails to decrypt also becomes "" without stopping the other fields.
     */
    public NtlmConfiguration(File fileConfig, String secret) {
        this();
        try (InputStream in = new FileInputStream(fileConfig)) {
            Properties configuration = new Properties();
            configuration.load(in);
            this.initFromProperties(configuration, secret);
        } catch (IOException e) {
            logger.error(
                    "Unable to read configuration from file [" + fileConfig.getPath() + "]. Using empty configuration. ");
        }
    }

    /**
     * Each of the five asMap entries, empty ones included, is encrypted before storing; a value
     * whose encryption fails is written as "", and the destination file is overwritten.
     */
    public void write(File destination, String secret) {
        Map<String, String> encryptedMap = Maps.newHashMap();
        this.asMap().forEach((key, value) -> {
            encryptedMap.put(key, this.encrypt(secret, value));
        });

        Properties configuration = new Properties();
        configuration.putAll(encryptedMap);
        try {
            FileWriter writer = new FileWriter(destination);
            configuration.store(writer, "ntlm configuration");
            writer.close();
        } catch (IOException e) {
            logger.error(
                    "Unable to write configuration in file [" + destination.getPath() + "]");
        }
    }

    /**
     * Like every setter here, this rejects null or whitespace-only input with
     * IllegalArgumentException and returns this so calls can be chained.
     */
    public NtlmConfiguration addNtlmDomain(String myDomain) {
        this.verifyNotNullOrEmptyParameter("ntlmDomain", myDomain);

        this.domain = myDomain;
        return this;
    }

    public NtlmConfiguration addDomainController(String controller) {
        this.verifyNotNullOrEmptyParameter("domainController", controller);

        this.domainController = controller;
        return this;
    }

    public NtlmConfiguration addDomainControllerName(String name) {
        this.verifyNotNullOrEmptyParameter("domainControllerName", name);

        this.domainControllerName = name;
        return this;
    }

    public NtlmConfiguration addServiceAccountName(String name) {
        verifyNotNullOrEmptyParameter("serviceAccountName", name);

        this.serviceAccountName = name;
        return this;
    }

    public NtlmConfiguration addServiceAccountHostname(String hostname) {
        this.verifyNotNullOrEmptyParameter("serviceAccountHostName", hostname);

        this.serviceAccountHostName = hostname;
        return this;
    }

    public NtlmConfiguration addServiceAccountPassword(String password) {
        this.verifyNotNullOrEmptyParameter("serviceAccountPassword", password);

        this.serviceAccountPassword = password;
        return this;
    }

    public String printDomainController() {
        return this.domainController;
    }

    public String printDomainControllerName() {
        return this.domainControllerName;
    }

    public String printNtlmDomain() {
        return this.domain;
    }

    public String printServiceAccountName() {
        return this.serviceAccountName;
    }

    public String printServiceAccountHostname() {
        return serviceAccountHostName;
    }

    public String printServiceAccountPassword() {
        return this.serviceAccountPassword;
    }

    /**
     * Returns plaintext values in a new map on each call; the host name appears only inside the
     * combined account value.
     */
    public Map<String, String> asMap() {
        Map<String, String> map = Maps.newHashMap();
        map.put(NTLM_DOMAIN, this.domain);
        map.put(NTLM_DC, this.domainController);
        map.put(NTLM_DC_NAME, this.domainControllerName);
        map.put(NTLM_ACCOUNT, this.buildNtlmAccount());
        map.put(NTLM_PASSWORD, this.serviceAccountPassword);
        return map;
    }

    private String buildNtlmAccount() {
        if (this.serviceAccountName.isEmpty() || this.serviceAccountHostName.isEmpty()) {
            return "";
        } else {
            return this.serviceAccountName + "$@" + this.serviceAccountHostName;
        }
    }

    /**
     * Missing keys read as "" before passing through decrypt; the order of assignments does not
     * matter because no field depends on another.
     */
    private void initFromProperties(Properties configuration, String secret) {
        this.domain = this.decrypt(secret, configuration.getProperty(NTLM_DOMAIN, ""));
        this.domainController = this.decrypt(secret, configuration.getProperty(NTLM_DC, ""));
        this.domainControllerName = this.decrypt(secret, configuration.getProperty(NTLM_DC_NAME, ""));

        String ntlmAccount = this.decrypt(secret, configuration.getProperty(NTLM_ACCOUNT, ""));
        this.serviceAccountName = this.parseAccountName(ntlmAccount);
        this.serviceAccountHostName = this.parseAccountHostName(ntlmAccount);

        this.serviceAccountPassword = this.decrypt(secret, configuration.getProperty(NTLM_PASSWORD, ""));
    }

    private String parseAccountHostName(String ntlmAccount) {
        String divider = "$@";
        int fromIdx = ntlmAccount.indexOf(divider);
        if (fromIdx < 0) {
            return "";
        }
        return ntlmAccount.substring(fromIdx + divider.length());
    }

    /**
     * Splits on the first "$@" divider, so a name that itself contains "$" is read back whole.
     */
    private String parseAccountName(String ntlmAccount) {
        int toIdx = ntlmAccount.indexOf("$@");
        if (toIdx < 0) {
            return "";
        }
        return ntlmAccount.substring(0, toIdx);
    }

    /**
     * Any exception from AES is caught here so that write can go on with the remaining values.
     */
    private String encrypt(String secret, String textToEncrypt) {
        try {
            return AES.encrypt(secret.toCharArray(), textToEncrypt);
        } catch (Exception e) {
            logger.error("Error in encryption : ", e);
            return "";
        }
    }

    private String decrypt(String secret, String textToDecrypt) {
        try {
            return AES.decrypt(secret.toCharArray(), textToDecrypt);
        } catch (Exception e) {
            logger.error("Error in decryption : ", e);
            return "";
        }
    }

    /**
     * Trimming before the emptiness check means a value of only spaces is refused as well; the
     * message names the rejected parameter.
     */
    private void verifyNotNullOrEmptyParameter(String parameterName, String parameterValue) {
        if (parameterValue == null || parameterValue.trim().isEmpty()) {
            throw new IllegalArgumentException(parameterName + " cannot be null or empty.");
        }
    }
}
