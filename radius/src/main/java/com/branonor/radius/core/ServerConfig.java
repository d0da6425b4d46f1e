/*
 * Loads and holds the RADIUS server's configuration, and forwards proxied RADIUS packets. init
 * binds a configuration source and makes sure the conf folder and its properties file exist. It
 * then refreshes the UI text bundle and reads the proxy, last-2FA, prompt and key settings into
 * fields, most of which are static and so shared with every earlier instance. getInstance and
 * newInstance keep one current object, whose constructor runs init and then builds the
 * RadiusSetting. getServerConfig is the read path for every other setting and decrypts the names
 * in ENCRYPTED_FIELDS through ApplianceAuthenticator, which init must key first. Further methods
 * manage the listening UDP socket and export or import the whole configuration as AES-encrypted
 * JSON that is then written to disk and keystore.
 */
package com.branonor.radius.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.branonor.radius.core.validation.UsernameValidation;
import com.branonor.radius.server.exceptions.SACertificateException;
import com.branonor.radius.util.DetectOSUtils;
import com.branonor.radius.util.FileReaderUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Optional;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tinyradius.dictionary.DefaultDictionary;
import org.tinyradius.dictionary.Dictionary;

/**
 * This class is used to manage the properties
 */
public class ServerConfig {

    private static final Logger LOGGER = LoggerFactory.getLogger(ServerConfig.class);

    /**
     * Set by init to appliance.radius.properties inside the conf folder and null before that;
     * saveToFileAndKeyStore and the export both read this file.
     */
    private File SERVER_CONFIG_FILE = null;
    /**
     * Backing store for every read and write in this class; init sets it, and
     * loadEncryptedServerProperties swaps its content wholesale.
     */
    private IConfigurationSource radiusConfig = null;

    /**
     * Keys are lower-cased domain names, so lookups in getUPNSuffix ignore case; the map is
     * static, and each init adds to it without clearing it.
     */
    private static final Properties domainUPNSuffixes = new Properties();

    /**
     * Fields that needs to be encrypted
     */
    private static final Set<String> ENCRYPTED_FIELDS = new HashSet<>();

    private static final String DEFAULT_SHARED_SECRET = "";

    private static final String DEFAULT_PORT = "1812";

    /**
     * Port used only by the initial radiusSetting below, before the first initServerConfigInst
     * replaces it.
     */
    private static final InetPort INET_PORT = new InetPort(DEFAULT_PORT);

    private static final String DEFAULT_SERVER_ALIAS = "";

    private static final String DEFAULT_OIDC_BASE_URL = "http://localhost:8099";

    private ResourceBundle uiTexts = null;

    /**
     * Denote whether the application is running in proxy mode.
     */
    private boolean IS_PROXY = false;

    /**
     * Denote whether the application should run in old idp mode or not.
     */
    private boolean OLD_IDP = false;

    /**
     * This is the server socket
     */
    private DatagramSocket serverSocket = null;

    /**
     * useLast2FA belongs to each instance, while updateLast2FA, last2FAField and the proxy target
     * are static and are overwritten by whichever instance ran init last.
     */
    private boolean useLast2FA = false;
    private static boolean updateLast2FA = false;
    private static String PROXY_SERVER_IP;
    private static String echoPrompt;
    private static String last2FAField = null;


    private static String apiImplClassName= "com.branonor.radius.api.impl.IdPAPIAccess";
    private static int PROXY_SERVER_PORT;
    private static Dictionary dictionary;
    private static String serverConfigKey;

    /**
     * Placeholder until initServerConfigInst builds the real one; the loadSyslogConfig call inside
     * init updates this object, or the one left by a previous instance, because it runs before the
     * replacement.
     */
    private static RadiusSetting radiusSetting = new RadiusSetting(DEFAULT_SHARED_SECRET,
            INET_PORT, DEFAULT_SERVER_ALIAS );

    private static final String OFFER_DISCARD_CURRENT_PUSH_AUTHENTICATION_REQUEST = "offer_discard_current_push_authentication_request";

    private static final String ENABLE_SPECIAL_CHARACTERS_FOR_USERID = "enable.special.characters.for.userid";

    private static final String ENABLE_USERNAME_UPNSUFFIX_CONVERSION = "enable.username.upnsuffix.conversion";

    private static UsernameValidation USERNAME_VALIDATION = new UsernameValidation();

    private static final String NL = System.getProperty("line.separator");

    private boolean loadEncryptedServerProperties = false;

    /**
     * getPinLength accepts configured values from 1 to 18 and otherwise falls back to 4.
     */
    private static final Integer defaultPinLength = 4;

    private static final Integer maxPinLength = 18;

    public static final String RADIUS_SESSION_RESTART_LIMIT = "radius.session.restart.limit";

    public static final String AUTO_SUBMIT_IF_SINGLE_FACTOR_AVAILABLE = "auto.submit.if.single.available";

    public static final String RADIUS_SESSION_OOB_TIMEOUT = "radius.session.oob.timeout";

    public static final String OIDC_HANDLER_BASE_URL = "oidc.handler.base.url";

    public static final String DEFAULT_OIDC_HANDLER_BASE_URL = "http://127.0.0.1:8099";

    private static final String ENABLE_PREFERRED_MFA = "enable.preferred.mfa";

    /**
     * This method is to initialize the server properties. This method must be
     * invoke to initialize the servers properties before running the server.
     */
    public void init(IConfigurationSource src) {
        // The folder comes from the RADIUS_CONF_PATH system property, or else "conf" relative to
        // the working directory.
        init(src,new File(getConfPath()));
    }

    public void init(IConfigurationSource src, File confFolder) {

        // A null source keeps a source this object already holds; otherwise it falls back to a
        // DefaultConfigurationSource.
        if (src == null) {
            if (radiusConfig != null) { //loaded previously, just return
               return;
            }
            radiusConfig = new DefaultConfigurationSource();
        } else {
            radiusConfig = src;
        }
        try {
            // mkdir creates only the last folder level; if a parent is missing, the file writes
            // below fail and init ends in IllegalStateException.
            if (!confFolder.exists()) {
                confFolder.mkdir();
            }
            SERVER_CONFIG_FILE = new File(confFolder, "appliance.radius.properties");

            // A missing or zero-length file is seeded from the current source, so later saves
            // always have a file to write to.
            if (!SERVER_CONFIG_FILE.exists() || SERVER_CONFIG_FILE.length() == 0) {
                LOGGER.trace("Config file not found!");
                FileReaderUtils.saveToFile(SERVER_CONFIG_FILE, radiusConfig);
            }

            // A class loader rooted at the conf folder lets getBundle find
            // uiTextsBundle.properties and locale variants such as uiTextsBundle_de.properties
            // there instead of on the classpath.
            URL[] urls = {confFolder.toURI().toURL()};
            ClassLoader loader = new URLClassLoader(urls);
            String languageTag = radiusConfig.get("locale.languageTag");
            Locale locale = languageTag == null ? Locale.getDefault() : Locale.forLanguageTag(languageTag);
            String verStr =null;
            // currentVersion from the classpath message.properties names the backup marker below,
            // so the bundle check runs once for each version.
            try (InputStream messageStream = ServerConfig.class.getClassLoader().getResourceAsStream("message.properties")) {
                Properties messageProps = new Properties();
                messageProps.load(messageStream);
                verStr = messageProps.getProperty("currentVersion");

            }
            File uiTextsFile = new File(confFolder, "uiTextsBundle.properties");
            File backupFile = new File(confFolder, "uiTextsBundle" + verStr + ".properties");

            // For example, a version of 5.2 gives uiTextsBundle5.2.properties; while it is absent,
            // the bundle is compared with the packaged template.
            if (!backupFile.exists()){
                try(InputStream templateStream = ServerConfig.class.getClassLoader().getResourceAsStream("templates/_uiTextsBundle.properties")) {
                    byte []templateBytes = IOUtils.toByteArray(templateStream);

                    if (uiTextsFile.exists()){
                        try (InputStream uiTextsStream = new FileInputStream(uiTextsFile)){
                            byte []currentBytes = IOUtils.toByteArray(uiTextsStream);
                            // When the bundle differs from the template, the old text is kept in
                            // the versioned backup file and the template overwrites the live
                            // bundle.
                            if (!Arrays.equals(templateBytes, currentBytes)){
                                Files.write(backupFile.toPath(), currentBytes);
                                Files.write(new File(confFolder, "uiTextsBundle.properties").toPath(), templateBytes);
                            }
                        }
                    } else {
                        Files.write(uiTextsFile.toPath(), templateBytes);
                    }

                }
                // If no backup was written, this creates an empty marker so the next start skips
                // the check; if one was written, the call returns false and changes nothing.
                backupFile.createNewFile();
            }

            uiTexts = ResourceBundle.getBundle("uiTextsBundle", locale, loader);

            loadSyslogConfig();

            PROXY_SERVER_IP = getServerConfig(RadiusConstant.PROXY_SERVER_IP.getName(), "");
            // A non-numeric port throws NumberFormatException, which the catch below turns into
            // IllegalStateException.
            PROXY_SERVER_PORT = Integer.parseInt(getServerConfig(RadiusConstant.PROXY_SERVER_PORT.getName(), "1812"));

            // Proxy mode depends only on presence: any non-blank value, even "false", switches it
            // on.
            String configValue = getServerConfig(RadiusConstant.PROXY.getName());
            if (configValue != null && configValue.trim().length() > 0) {
                IS_PROXY = true;
            }

            OLD_IDP = Boolean.parseBoolean(getServerConfig(RadiusConstant.OLD_IDP.getName(), "false"));

            confFolder = new File(confFolder, "domainUPNSuffixes.properties");

            if (confFolder.exists()) {
                Properties suffixes = new Properties();
                try (InputStream suffixesStream = new FileInputStream(confFolder)) {
                    suffixes.load(suffixesStream);
                }
                // Keys are lower-cased on the way in so that getUPNSuffix can lower-case its
                // argument and still match.
                for (Object oneKey : suffixes.keySet()) {
                    domainUPNSuffixes.put(((String) oneKey).toLowerCase(), suffixes.get(oneKey));
                }
            }

            // Last-2FA handling is on only when both the mode and the field name are non-blank; a
            // mode of exactly "update" after trimming also enables updating, and any other value
            // means use only.
            configValue = getServerConfig(RadiusConstant.LAST_2FA.getName());
            if (configValue != null && (configValue = configValue.trim()).length() > 0) {
                last2FAField = getServerConfig(RadiusConstant.LAST_2FA_FIELD.getName());
                if (last2FAField != null && (last2FAField = last2FAField.trim()).length() > 0) {
                    useLast2FA = true;
                    updateLast2FA = "update".equals(configValue);
                }
            }
            dictionary = DefaultDictionary.getDefaultDictionary();
            setEchoPrompt( getServerConfig(RadiusConstant.PROMPT.getName()));
            serverConfigKey = radiusConfig.get(RadiusConstant.SERVER_CONFIG_KEY.getName());

            // On first start there is no key: the authenticator is initialised with an empty key,
            // and an encrypted random UUID is stored in the source as the server key.
            if (serverConfigKey == null){
                ApplianceAuthenticator.getInstance().init("");
                serverConfigKey = ApplianceAuthenticator.getInstance().encrypt(UUID.randomUUID().toString());
                radiusConfig.put(RadiusConstant.SERVER_CONFIG_KEY.getName(), serverConfigKey);
            }

            // Re-initialising with the stored key must happen before any getServerConfig call that
            // decrypts a value.
            ApplianceAuthenticator.getInstance().init(serverConfigKey);
        } catch (Throwable e) {
            LOGGER.error("Failed to initialize server properties", e);
            throw new IllegalStateException("Failed to initialize server properties", e);
        }

        // The shared secret is registered after the lookups above, so those lookups return stored
        // text; the set is static, and adding the name again changes nothing.
        ENCRYPTED_FIELDS.add(RadiusConstant.SHARED_SECRET.getName());

        getServerConfig(RadiusConstant.PROXY_SERVER_IP.getName());

        DetectOSUtils.detectAndSetLibraryPath();

        LOGGER.info("Server configuration successfully initialize!");
    }

    public String getConfPath(){
        return Optional.ofNullable(System.getProperty(RadiusConstant.RADIUS_CONF_PATH.getName())).orElse("conf");
    }
    public boolean shouldUseLast2FA() {
        return useLast2FA;
    }

    public boolean shouldUpdateLast2FA() {
        return updateLast2FA;
    }

    public String last2FAField() {
        return last2FAField;
    }

    private static final ProxyLRUCache PROXY_CACHE = ProxyLRUCache.getInstance();

    /**
     * This method forwards the radius request entry to the given proxy server
     * address and port.
     */
    public ProxyResponseListener processProxyRequest(UDPRequestEntry entry, ProxyResponseListener proxyResponseListener, String ip, Integer port) throws IOException {
        LOGGER.debug("process proxy request to ip " + ip + ":" + port.toString());

        DatagramPacket packetIn = entry.getPacketIn();

        // The copy keeps the original bytes but uses the packet's length, not the buffer size, so
        // only the received request is forwarded.
        DatagramPacket proxyDatagramPacket = new DatagramPacket(packetIn.getData(), packetIn.getLength(), InetAddress.getByName(ip), port);

        // Keying by the client's source address gives each client one proxy socket, so replies can
        // be matched back to it.
        InetSocketAddress key = (InetSocketAddress)packetIn.getSocketAddress();

        ProxyLRUCache.DatagramSocketProcessor socketForProxy = PROXY_CACHE.get(key);

        // A processor is created only for the first request from an address; later requests reuse
        // it, together with the listener it was built with.
        if (socketForProxy == null) {

            socketForProxy = new ProxyLRUCache.DatagramSocketProcessor(key, proxyResponseListener);
            PROXY_CACHE.put(key, socketForProxy);

        }
        socketForProxy.keepRequestEntry(entry);

        socketForProxy.send(proxyDatagramPacket);

        // The returned listener is the cached one, which can differ from the listener passed in
        // when the address was already known.
        return socketForProxy.getProxyResponseListener();
    }

    public ProxyResponseListener processProxyRequest(UDPRequestEntry entry, ProxyResponseListener proxyResponseListener) throws IOException {
        // The target is the static proxy address and port read by the last init, with port 1812
        // when none is configured.
        return processProxyRequest(entry, proxyResponseListener, PROXY_SERVER_IP, PROXY_SERVER_PORT);
    }

    /**
     * This method get the ui text message from the resource bundle
     *
     * @param code is the property code
     * @return will return the ui text message based on the code, or empty
     * string when the code not found or during exception
     */
    public String getUiText(String code) {
        try {
            // Before init, uiTexts is null; the NullPointerException lands in the catch, and the
            // caller gets "" like for a missing key.
            return uiTexts.getString(code);
        } catch (Throwable t) {
            LOGGER.error("Exception trying to get the " + code + " from uiTexts", t);
        }
        return "";
    }

    private static volatile ServerConfig instance = null;

    /**
     * The first call builds the object with a null source, so init falls back to
     * DefaultConfigurationSource.
     */
    public static synchronized ServerConfig getInstance() {
        if (instance == null) {
            instance = new ServerConfig(null);
        }
        return instance;
    }

    public static synchronized ServerConfig newInstance(IConfigurationSource configurationSource) {
        // The singleton is always replaced; the new object's init overwrites the shared static
        // fields.
        instance = new ServerConfig(configurationSource);
        return instance;
    }
    /**
     * This method returns the config from the configuration file
     */
    public String getServerConfig( String name){
        return getServerConfig(name, null);
    }

    public String getServerConfig( RadiusConstant constant){
        return getServerConfig(constant.getName(), null);
    }

    public boolean isProxy() {
        return IS_PROXY;
    }

    public String getServerConfig( RadiusConstant constant, String defaultValue){
        return getServerConfig(constant.getName(), defaultValue);
    }

    /**
     * This method returns the config from the property file, or the default
     * value when the property is not set. Encrypted fields are returned
     * decrypted.
     */
    public String getServerConfig(String name, String defaultValue) {


        String value = radiusConfig.get(name);

        if ( value == null ){
            value = defaultValue;
        }

        // A default value is decrypted too when the name is an encrypted field; empty values are
        // not decrypted, and if decryption fails the stored text is returned as it is.
        if (!StringUtils.isEmpty(value) && ENCRYPTED_FIELDS.contains(name) ){
            try {
                return ApplianceAuthenticator.getInstance().decrypt(value);
            }catch(SACertificateException | IllegalArgumentException e){
                LOGGER.error(e.getMessage());
                return value;
            }
        }

        return value;
    }


    /**
     * This method is to save the properties once there is a changes to the
     * properties
     */
    private void saveToFileAndKeyStore() {
        try {
            // The properties file is written before the keystore; a failure in either becomes
            // IllegalStateException.
            FileReaderUtils.saveToFile(SERVER_CONFIG_FILE, radiusConfig);
            ApplianceAuthenticator.getInstance().saveKeystore();
        } catch (IOException | CertificateException  | NoSuchAlgorithmException | KeyStoreException e) {
           LOGGER.error("Failed to save file", e);
           throw new IllegalStateException("Failed to save file", e);
        }
    }

    private ServerConfig(IConfigurationSource src) {
        // init must run first because it keys ApplianceAuthenticator, which initServerConfigInst
        // needs to decrypt the shared secret.
        init(src);
        initServerConfigInst();
    }

    public void loadSyslogConfig(){
        // The syslog configuration is created lazily and then refreshed from the current source on
        // every call.
        if ( radiusSetting.getSyslogConfiguration() == null){
            radiusSetting.setSyslogConfiguration(new SyslogConfiguration());
        }
        radiusSetting.getSyslogConfiguration().update(radiusConfig);
    }

    /**
     * After initialization, it tries to build the instance
     */
    private void initServerConfigInst() {
        // Read through getServerConfig so the stored encrypted secret arrives decrypted, or as ""
        // when it is unset.
        String sharedSecret = getServerConfig(RadiusConstant.SHARED_SECRET.getName(), DEFAULT_SHARED_SECRET);
        InetPort radiusPort = new InetPort(getServerConfig(RadiusConstant.AUTHPORT.getName(), DEFAULT_PORT));
        String serverCertAlias = getServerConfig(RadiusConstant.SERVER_CERT_ALIAS.getName(), DEFAULT_SERVER_ALIAS);
        radiusSetting = new RadiusSetting(sharedSecret, radiusPort, serverCertAlias );

        loadSyslogConfig();

    }

    public void persistProperties() throws SACertificateException, CloneNotSupportedException {
        // The client, IdP and CIAM managers and the settings persist before the single write to
        // disk, and sessions are cleared only after that write succeeds.
        getRadiusClientInstance().persistClientProperties();
        getIdpEndpointInstance().persistEndpointProperties();
        getCiamEndpointInstance().persistEndpointProperties();
        radiusSetting.persistSettings();
        saveToFileAndKeyStore();
        SessionManager.clearAllSessions();
    }

    /**
     * Client shared secrets still in the legacy encryption are re-encrypted (one that does not
     * decrypt is kept as it is); the persist then writes the server shared secret, realm keys and
     * CIAM secrets in the current format too.
     */
    public void migrateLegacyEncryptedValues() throws SACertificateException, CloneNotSupportedException {
        for (RadiusClient client : getRadiusClientInstance().getRadiusClients()) {
            try {
                // A client whose migration fails is logged and skipped; the loop continues, and
                // persistProperties still runs for all the others.
                client.migrateLegacySharedSecret();
            } catch (SACertificateException e) {
                LOGGER.error("The shared secret of client " + client.getName() + " could not be migrated: " + e.getMessage());
            }
        }
        persistProperties();
    }

    /**
     * The stream holds a comment line followed by the AES payload, as written by
     * getEncryptedServerConfig with the password given here; without a password, the comment
     * line is the password (the layout of older exports). The decrypted JSON replaces the whole
     * source.
     */
    public void loadEncryptedServerProperties(InputStream in, String password) throws Exception {

        LOGGER.trace("Loading encrypted configuration");
        StringBuilder secret = new StringBuilder();
        StringBuilder linesFromFile = new StringBuilder();

        LOGGER.trace("Reading key for decryption");
        FileReaderUtils.readLinesFromFile(in, secret, linesFromFile);
        // The closing persistProperties runs on the current singleton, which is created here if
        // none exists yet.
        instance = getInstance();

        LOGGER.trace("Decrypting server configuration");
        // A null or empty password falls back to the comment line read from the stream.
        radiusConfig.setSource((new Gson()).fromJson(AES.decrypt(StringUtils.defaultIfEmpty(password, secret.toString()).toCharArray(), linesFromFile.toString()), new TypeToken<Properties>(){}.getType() ));


        // The export holds these fields in clear text, so they are re-encrypted here to match the
        // stored form that getServerConfig decrypts.
        for (String prop : ENCRYPTED_FIELDS ) {
            if ( radiusConfig.containsKey(prop)){
                radiusConfig.put(prop, ApplianceAuthenticator.getInstance().encrypt(radiusConfig.get(prop)));
            }
        }
        LOGGER.trace("Loading syslog configuration");
        // radiusSetting and its syslog configuration are rebuilt from the imported values before
        // the managers reload.
        initServerConfigInst();

        // The flag stays true while the managers reload and persist, so code that checks
        // isLoadEncryptedServerProperties can tell an import is under way.
        setLoadEncryptedServerProperties(true);

        LOGGER.trace("Reloading IdP Endpoints");
        IdPEndpointManager.reload();

        LOGGER.trace("Reloading CIAM Endpoints");
        CIAMEndpointManager.reload();

        LOGGER.trace("Reloading radius clients");
        RadiusClientManager.reload();

        LOGGER.trace("Saving configuration to disk");
        instance.persistProperties();

        setLoadEncryptedServerProperties(false);

        // The running server is refreshed last, after the new configuration is on disk.
        Application.refreshRadiusServer();
    }

    public String getEncryptedServerConfig(String password) throws IOException, InvalidKeyException {
        return getEncryptedServerConfig(SERVER_CONFIG_FILE, password);
    }

    public String getEncryptedServerConfig( File file, String password) throws IOException, InvalidKeyException {
        String secret = FileReaderUtils.getEncryptionSecret(file);
        // The secret only serves as a presence check; when the file yields none, the export is "".
        if (secret == null) { return ""; }
        char[] pwd = password.toCharArray();
        // Working on a clone keeps the decrypted values and the added JSON out of the live source.
        Properties clearCfg = radiusConfig.propsClone();

        for (String prop : ENCRYPTED_FIELDS ) {
            clearCfg.put(prop, getServerConfig(prop));
        }
        Gson gson = new Gson();
        clearCfg.put(RadiusConstant.API_ENDPOINTS.getName(), gson.toJson(getIdpEndpointInstance().getApiEndpoints()));
        clearCfg.put(RadiusConstant.CIAM_ENDPOINTS.getName(), gson.toJson(getCiamEndpointInstance().getCiamEndpoints()));
        gson = new GsonBuilder().registerTypeAdapter(SharedSecret.class, new SharedSecretSerializer()).create();
        // Clients are keyed by their id string in list order; if two clients share an id, the
        // first one is kept.
        LinkedHashMap<String, RadiusClient> clientsMap = getRadiusClientInstance().getRadiusClients().stream()
                .collect(Collectors.toMap(e -> e.getId().toString(), Function.identity(), (v1, v2) -> v1, LinkedHashMap::new));
        clearCfg.put(RadiusConstant.CLIENTS.getName(), gson.toJson(clientsMap));
        // Output layout is a header line, a comment line in place of the secret, then the
        // ciphertext, matching what loadEncryptedServerProperties reads back; the password is not
        // written.
        return "#Runtime update"+NL + "#" + NL + AES.encrypt(pwd, gson.toJson(clearCfg));
    }

    public String getEncryptionSecret( ) {
        try {
            return FileReaderUtils.getEncryptionSecret(SERVER_CONFIG_FILE);
        } catch (Exception e) {
            LOGGER.error("Failed to open config file", e);
            return "";
        }
    }

    /**
     * Get the RADIUS server socket
     * @return the server {@link DatagramSocket} or <code>null</code> if not created yet
     */
    public DatagramSocket getServerSocket() {
        return serverSocket;
    }

    public void refreshServerSocket() throws SocketException {
        // The port is parsed before the old socket is closed, so a non-numeric value throws
        // NumberFormatException and leaves the current socket open.
        int port = Integer.parseInt(getServerConfig(RadiusConstant.AUTHPORT, DEFAULT_PORT));
        closeServerSocket();
        // Clearing the field first means a failed bind leaves getServerSocket returning null
        // instead of a closed socket.
        serverSocket = null;
        try {
            // A null address binds the port on every local interface.
            serverSocket = new DatagramSocket(port, null);
        } catch (SocketException e) {
            SocketException failure = 
                    new SocketException("Failed to bind the RADIUS server UDP socket on port " + port);
            // The bind failure stays attached as the cause, so callers see both the port and the
            // original reason.
            failure.initCause(e);
            throw failure;
        }
    }
    
    public void closeServerSocket() {
        try {
            // Close failures are only traced, so closing never throws at the caller.
            if (serverSocket != null && !serverSocket.isClosed()) {
                serverSocket.close();
            }
        } catch (Throwable t) {
            LOGGER.trace("Failed to close UDP socket", t);
        }
    }

    public String getUPNSuffix(String domain) {
        // For example, "CORP" is looked up as "corp"; a domain with no mapping is returned
        // unchanged.
        String upnSuffix = domainUPNSuffixes.getProperty(domain.toLowerCase());
        return upnSuffix == null ? domain : upnSuffix;
    }

    public String getApiImplClassName() {
        return apiImplClassName;
    }

    public void setApiImplClassName(String apiImplClassName) {
        ServerConfig.apiImplClassName = apiImplClassName;
    }

    public String getEchoPrompt() {
        return echoPrompt;
    }

    private static void setEchoPrompt(String echoPrompt) {
        ServerConfig.echoPrompt = echoPrompt;
    }

    public Dictionary getDictionary() {
        return dictionary;
    }

    public void addOrUpdateConfiguration(String key, String clientValue) {
        // The change lives only in the source until persistProperties or saveToFileAndKeyStore
        // writes it out.
        radiusConfig.put(key, clientValue);
    }

    private IdPEndpointManager getIdpEndpointInstance(){
        return IdPEndpointManager.getInstance();
    }

    private CIAMEndpointManager getCiamEndpointInstance(){
        return CIAMEndpointManager.getInstance();
    }

    private RadiusClientManager getRadiusClientInstance(){
        return RadiusClientManager.getInstance();
    }

    public RadiusSetting getRadiusSetting() {
        return radiusSetting;
    }

    public static String getServerConfigKey() {
        return serverConfigKey;
    }

    public boolean offerDiscardTheCurrentPushAuthenticationRequest(){
        // Defaults to true; Boolean.parseBoolean treats any value other than a case-insensitive
        // "true" as false.
        return  Boolean.parseBoolean(getServerConfig(OFFER_DISCARD_CURRENT_PUSH_AUTHENTICATION_REQUEST, "true"));
    }

    public boolean specialCharactersForUserIdIsEnabled(){
        return  Boolean.parseBoolean(getServerConfig(ENABLE_SPECIAL_CHARACTERS_FOR_USERID, "true"));
    }

    public boolean userNameUPNSuffixConversionIsEnabled(){
        return  Boolean.parseBoolean(getServerConfig(ENABLE_USERNAME_UPNSUFFIX_CONVERSION, "true"));
    }

    public int getPinLength(){
        return obtainConfiguredPropertyNumberOrDefault(RadiusConstant.PIN_LENGTH.getName(), defaultPinLength, maxPinLength);
    }

    public boolean getAutoSubmitIfSingleFactorAvailableSetting(){
        return  Boolean.parseBoolean(getServerConfig(AUTO_SUBMIT_IF_SINGLE_FACTOR_AVAILABLE, "true"));
    }

    public boolean userIdMustBeUsedAsURLComponent(String userId) {
        // With special characters enabled, which is the default, "alice" passes validation and
        // returns true, while a rejected id returns false; with the setting disabled, every id
        // returns true.
        if(specialCharactersForUserIdIsEnabled()) return ! containSpecialCharacters(userId);
        return true;
    }

    private boolean containSpecialCharacters(String userId) {
        try {
            USERNAME_VALIDATION.validate(userId);
            return false;
        } catch (IllegalArgumentException exception) {
            return true;
        }
    }

    public SharedSecret getStoredSharedSecretUsingKey(String sharedSecretKey) {
        if (sharedSecretKey != null && radiusConfig.containsKey(sharedSecretKey)) {
            // The stored value is wrapped as an already-encrypted secret; a null or unknown key
            // yields an empty SharedSecret.
            return SharedSecret.createFromEncryptedSecret(radiusConfig.get(sharedSecretKey));
        }
        return new SharedSecret();
    }

    public int obtainUdpRadiusProcessorsSizeOrDefault(
            int defaultValue, int maxAllowedValue) {
        return obtainConfiguredPropertyNumberOrDefault(
                RadiusConstant.UDP_PROCESSORS_LIST_SIZE.getName(), defaultValue, maxAllowedValue);
    }

    public int obtainConfiguredIdpApiTimeoutOrDefault(int defaultTimeout) {
        return obtainConfiguredPropertyNumberOrDefault(
                RadiusConstant.IDP_API_TIMEOUT.getName(), defaultTimeout, Integer.MAX_VALUE);
    }

    public int obtainConfiguredPropertyNumberOrDefault(String name, int defaultValue, int maxAllowedValue) {
        try {

            int minAllowedValue = 0;
            // For example, with a default of 4 and a maximum of 18, "6" returns 6, while "0", "19"
            // and "abc" each log a warning and return 4; an unset name parses the default itself.
            int configuredValue = Integer.parseInt(getServerConfig(name, ""+defaultValue));
            if (configuredValue > minAllowedValue 
                    && configuredValue <= maxAllowedValue) {
                return configuredValue;
            }
        } catch (NumberFormatException e) {}
        LOGGER.warn("Invalid configuration value for "
                + name + ". Default [ " + defaultValue + " ] will be used.");
        return defaultValue;
    }

    public boolean isLoadEncryptedServerProperties() {
        return loadEncryptedServerProperties;
    }
    public void setLoadEncryptedServerProperties(boolean loadEncryptedServerProperties) {
        this.loadEncryptedServerProperties = loadEncryptedServerProperties;
    }

    public boolean isRunning() {
        return RadiusLibFacade.isRunning();
    }

    public boolean oldIdP() {
        return OLD_IDP;
    }

    public long getRadiusSessionOutOfBandTimeoutInSeconds() {
        long defaultValue = 0;
        long maxAllowedValue = Long.MAX_VALUE;

        try {
            // Parsed as int, so a value beyond the int range throws and is logged; zero or a
            // negative value falls through to 0, which means the IdP's own timeout applies.
            int configuredValue = Integer.parseInt(getServerConfig(RADIUS_SESSION_OOB_TIMEOUT, "0"));
            if (configuredValue > defaultValue && configuredValue <= maxAllowedValue) {
                return configuredValue;
            }
        } catch (NumberFormatException exc) {
            LOGGER.warn("Invalid configuration value for " + RADIUS_SESSION_OOB_TIMEOUT);
        }

        LOGGER.info("Out of Band timeout set to default. "
                + "IdP's configured App login notification timeout will be used (1 to 5 minutes).");
        return defaultValue;
    }

    public boolean isPreferredMFAEnabled() {
        return Boolean.parseBoolean(getServerConfig(ENABLE_PREFERRED_MFA, "false"));
    }

    public boolean hasSharedSecretSet(){
        // Goes through the singleton rather than this object, and the secret is decrypted before
        // the emptiness check.
        return StringUtils.isNotEmpty(getInstance().getServerConfig(RadiusConstant.SHARED_SECRET.getName(), ""));
    }
}
