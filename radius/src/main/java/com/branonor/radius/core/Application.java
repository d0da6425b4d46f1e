/*
 * Starts the server: initialize prepares everything before Spring Boot runs. ServerConfig is
 * loaded and legacy encrypted values migrated before the RADIUS server restarts, and syslog is set
 * up after it. applyConfigurationSave reloads configuration without a restart.
 */
package com.branonor.radius.core;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.ComponentScan;

@SpringBootApplication
@ComponentScan("com.branonor.radius.admin.web")
public class Application {

	private static final Logger logger = LoggerFactory.getLogger(Application.class);
	/**
	 * Audit messages go to a separately named logger so they can be routed apart from normal logs.
	 */
	private static final Logger auditLogger = LoggerFactory.getLogger("com.branonor.radius.AuditLog");

	public static void main(String[] args) throws Exception {
		initialize();
		SpringApplication.run(Application.class, args);
	}

	public static final void initialize() throws Exception {
		logger.info("JVM location: " + System.getProperty("java.home"));
		logger.debug("Initializing radius server");
		ServerConfig.getInstance().init(null);
		ServerConfig.getInstance().migrateLegacyEncryptedValues();
		refreshRadiusServer();
	}

	public static void refreshRadiusServer() throws Exception {
		// A missing shared secret only warns; the server still starts.
		if (ServerConfig.getInstance().getServerConfig("radius.shared_secret") == null) {
			logger.warn("The shared secret is not set. Access-Request packets will be rejected.");
		}
		RadiusLibFacade.restartRadiusServer();
		ServerConfig.getInstance().getRadiusSetting().initSyslog();
	}

	public static void applyConfigurationSave() throws Exception {
		RadiusLibFacade.reloadConfiguration();
		ServerConfig.getInstance().getRadiusSetting().initSyslog();
	}

	public static void auditLog(String msg) {
		auditLogger.info(msg);
	}

}
