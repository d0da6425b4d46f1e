/*
 * Each constant holds the string key under which one server setting is read and written; the
 * client manager, for example, reads the client list through CLIENTS and saves it back as JSON
 * under CLIENTS.getName(), "radius.clients".
 */
package com.branonor.radius.core;

/**
 * Configuration keys, each mapped to its stored name
 */
public enum RadiusConstant {

  PROMPT("radius.attributes.prompt"),
  SHARED_SECRET("radius.shared_secret"),
  AUTHPORT("radius.authport"),
  CLIENTS("radius.clients"),
  API_ENDPOINTS("idp.apiEndpoints"),
  CIAM_ENDPOINTS("ciam.endpoints"),
  SYSLOG("syslog"),
  SERVER_CERT_ALIAS("serverCertAlias"),
  HOST("idp.host"),
  API_REALM("idp.apiRealm"),
  API_APP_ID("idp.apiApplicationID"),
  API_APP_KEY("idp.apiApplicationKey"),
  PROXY("isProxy"),
  PROXY_SERVER_IP("proxyServerIp"),
  PROXY_SERVER_PORT("proxyServerPort"),
  LAST_2FA("last2FAMode"),
  LAST_2FA_FIELD("last2FAField"),

  SERVER_CONFIG_KEY("serverConfigKey"),
  OATH_STRATEGY("radius.oath.strategy"),
  RADIUS_CONF_PATH("radius.conf.path"),
  TOTP_RESTRICTION("radius.oath.mandatory"),
  UDP_PROCESSORS_LIST_SIZE("radius.processorThreads"),
  IDP_API_TIMEOUT("idp.api.timeout"),

  PIN_LENGTH("pin.length"),
  OLD_IDP("support.deprecated.idp")
  ;

  private final String name;

  RadiusConstant (String name) {
    this.name = name;
  }

  /**
   * Returns the key given in the constructor rather than the enum's own name(), so PROXY yields
   * "isProxy".
   */
  public String getName ( ) {
    return name;
  }
}
