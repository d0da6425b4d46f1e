/*
 * Log4j plugin class with host, port and enabled fields and a singleton slot; its private
 * constructor prints the given host and port to standard output and stores the host.
 */
package com.branonor.radius.core;

import org.apache.logging.log4j.core.config.plugins.Plugin;

@Plugin(name = "OIDCCompanion", category = "Core", elementType = "service", printObject = true)
public class OIDCCompanion {

    private String host;
    private int port;
    private Boolean enabled = false;
    private static OIDCCompanion instance = null;

    private OIDCCompanion(String host, int port) {
        System.out.println("OIDC Companion initialized with host: " + host + " and port: " + port);
        this.host = host;
    }



}
