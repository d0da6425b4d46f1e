package com.branonor.radius.core;

/**
 * The type Radius setting.
 */
public class RadiusSetting {
    private SharedSecret sharedSecret;
    private InetPort inetPort;
    private String serverCertAlias;
    private SyslogConfiguration syslogConfiguration;


    /**
     * Instantiates a new radius setting.
     *
     * @param sharedSecret    the shared secret
     * @param inetPort        the inet port
     * @param serverCertAlias the encryption cert
     */
    public RadiusSetting(String sharedSecret, InetPort inetPort,
                         String serverCertAlias) {
        // The secret is wrapped, and its getter returns only a masked form. The plain value is
        // never exposed through this class.
        this.sharedSecret = new SharedSecret(sharedSecret);
        this.inetPort = inetPort;
        this.serverCertAlias = serverCertAlias;
    }

    /**
     * Sets shared secret.
     *
     * @param sharedSecret the shared secret
     */
    public void setSharedSecret(String sharedSecret) {
        // The name suggests that an empty value keeps the current secret, but that behavior lives
        // in SharedSecret. The change is written to the server configuration only by
        // persistSettings().
        this.sharedSecret.updateNonEmpty(sharedSecret);
    }

    /**
     * Gets shared secret.
     *
     * @return the shared secret
     */
    public String getSharedSecret() {
        return this.sharedSecret.printMaskedSharedSecret();
    }

    /**
     * Gets inet port.
     *
     * @return the inet port
     */
    public int getInetPort() {
        return inetPort.getInetPort();
    }

    /**
     * Sets inet port.
     *
     * @param inetPort the inet port
     */
    public void setInetPort(int inetPort) {
        // Unlike the secret, port and certificate alias changes are written to the configuration
        // immediately.
        this.inetPort = new InetPort(inetPort);
        ServerConfig.getInstance().addOrUpdateConfiguration(RadiusConstant.AUTHPORT.getName(), String.valueOf(inetPort));
    }

    /**
     * Gets server cert alias.
     *
     * @return the server cert alias
     */
    public String getServerCertAlias() {
        return serverCertAlias;
    }

    /**
     * Sets server cert alias.
     *
     * @param serverCertAlias the server cert alias
     */
    public void setServerCertAlias(String serverCertAlias) {
        this.serverCertAlias = serverCertAlias;
        ServerConfig.getInstance().addOrUpdateConfiguration(RadiusConstant.SERVER_CERT_ALIAS.getName(), serverCertAlias);
    }

    /**
     * Gets syslog host.
     *
     * @return the syslog host
     */
    public String getSyslogHost() {
        // The syslog getters and setters all need setSyslogConfiguration to have been called
        // first; the constructor leaves the syslog configuration null.
        return this.syslogConfiguration.printHost();
    }

    /**
     * Sets syslog host.
     *
     * @param syslogHostnameOrIP the syslog host
     */
    public void setSyslogHost(String syslogHostnameOrIP) {
        this.syslogConfiguration.updateHost(syslogHostnameOrIP);
        // The host value stored in the configuration is read back from the syslog configuration
        // after the update. The port and enterprise number setters store the raw argument instead.
        ServerConfig.getInstance().addOrUpdateConfiguration("syslogHost", this.syslogConfiguration.printHost());
    }

    /**
     * Gets syslog port.
     *
     * @return the syslog port
     */
    public String getSyslogPort() {
        return this.syslogConfiguration.printPort();
    }

    /**
     * Sets syslog port.
     *
     * @param syslogPort the syslog port
     */
    public void setSyslogPort(String syslogPort) {
        this.syslogConfiguration.updatePort(syslogPort);
        ServerConfig.getInstance().addOrUpdateConfiguration("syslogPort", syslogPort);
    }

    /**
     * Gets private enterprise number.
     *
     * @return the private enterprise number
     */
    public String getSyslogEntNumber() {
        return this.syslogConfiguration.printPrivateEnterpriseNumber();
    }

    /**
     * Sets syslog ent number.
     *
     * @param entNumber the enterprise number
     */
    public void setSyslogEntNumber(String entNumber) {
        this.syslogConfiguration.updatePrivateEnterpriseNumber(entNumber);
        ServerConfig.getInstance().addOrUpdateConfiguration("syslogEntNumber", entNumber);
    }

    /**
     * Is syslog boolean.
     *
     * @return the boolean
     */
    public boolean isSyslog() {
        return this.syslogConfiguration.isEnabled();
    }

    /**
     * Sets syslog.
     *
     * @param syslog the syslog
     */
    public void setSyslog(boolean syslog) {
        this.syslogConfiguration.enable(syslog);
        ServerConfig.getInstance().addOrUpdateConfiguration(RadiusConstant.SYSLOG.getName(),
            String.valueOf(syslog));
    }

    /**
     * Init syslog.
     */
    public void initSyslog() {
        this.syslogConfiguration.initSyslog();
    }

    /**
     * Gets syslog configuration.
     *
     * @return the syslog configuration
     */
    public SyslogConfiguration getSyslogConfiguration() {
        return syslogConfiguration;
    }

    /**
     * Sets syslog configuration.
     *
     * @param syslogConfiguration the syslog configuration
     */
    public void setSyslogConfiguration(SyslogConfiguration syslogConfiguration) {
        this.syslogConfiguration = syslogConfiguration;
    }

    /**
     * Persist settings.
     */
    public void persistSettings() {
        // Only the shared secret is persisted here. The other settings are written by their
        // setters.
        this.sharedSecret.persistToServerConfiguration();
    }
}
