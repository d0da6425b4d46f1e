/*
 * Holds the syslog destination, an optional private enterprise number and an on/off flag, fills
 * them from a configuration source, and then applies them to the syslog appender. update reads the
 * settings in a fixed order and falls back to localhost and port 514 when a key is missing or
 * empty. initSyslog then either initializes the appender with the printed values or disables it.
 * Because update stops at the first exception, a bad enterprise number leaves host and port
 * already changed while the enabled flag keeps its old value.
 */
package com.branonor.radius.core;

public class SyslogConfiguration {

  private IPV4Hostname host = new IPV4Hostname(DEFAULT_SYSLOG_HOST);

  private InetPort port = new InetPort(DEFAULT_SYSLOG_PORT);

  private Integer privateEnterpriseNumber;

  private boolean enabled = false;

  private static final String DEFAULT_SYSLOG_HOST = "localhost";

  private static final String DEFAULT_SYSLOG_PORT = "514";

  public void update(IConfigurationSource configurationSource) throws IllegalArgumentException {
    updateHost(getOrDefault(configurationSource, "syslogHost", DEFAULT_SYSLOG_HOST));
    updatePort(getOrDefault(configurationSource, "syslogPort", DEFAULT_SYSLOG_PORT));
    updatePrivateEnterpriseNumber(configurationSource.get("syslogEntNumber"));
    // Only the exact string "true" enables syslog; a missing key, "TRUE" or "yes" all disable it.
    enabled = "true".equals(configurationSource.get("syslog"));
  }

  public void updateHost(String host) {
    this.host = new IPV4Hostname(host);
  }

  public void enable(boolean enable) {
    this.enabled = enable;
  }

  private String getOrDefault(IConfigurationSource configurationSource, String key,
                              String defaultValue) {
    String value = configurationSource.get(key);

    return value != null && !value.isEmpty() ? value : defaultValue;
  }

  public String printHost() {
    return host.toString();
  }

  public String printPort() {
    return port.toString();
  }

  public void updatePort(String inetPort) {
    this.port = new InetPort(inetPort);
  }

  public String printPrivateEnterpriseNumber() {
    // An unset number prints as an empty string, and that empty string is what initSyslog passes
    // to the appender.
    return privateEnterpriseNumber == null ? "" : privateEnterpriseNumber.toString();
  }

  public void updatePrivateEnterpriseNumber(String entNumber) {
    // A null or empty value leaves any previously parsed number in place rather than clearing it.
    if (entNumber != null && !entNumber.isEmpty()) {
      try {
        privateEnterpriseNumber = Integer.parseInt(entNumber);
      } catch (NumberFormatException exc) {
        throw new IllegalArgumentException(entNumber + " is not a valid private enterprise number. Should be a positive integer.");
      }
    }
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void initSyslog() {
    if (enabled) {
      SyslogAppenderProxy.initialize(printHost(), printPort(), printPrivateEnterpriseNumber());
    } else {
      SyslogAppenderProxy.disable();
    }
  }

  @Override
  public String toString() {
    return "SyslogConfiguration{" +
        "host=" + printHost() +
        ", port=" + printPort() +
        ", privateEnterpriseNumber=" + printPrivateEnterpriseNumber() +
        ", enabled=" + isEnabled() +
        '}';
  }
}
