/*
 * Starts the server: main runs initialize, which sets up ServerConfig and calls
 * refreshRadiusServer to restart the RADIUS server and set up syslog, and only then boots Spring,
 * which scans the admin web package; applyConfigurationSave reloads rather than restarts.
 */
package com.branonor.radius.core;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.ComponentScan;

/**
 * Main Radius Server class
 * 
 */

@SpringBootApplication
@ComponentScan("com.branonor.radius.admin.web")

public class Application {

	private static final Logger logger = LoggerFactory.getLogger(Application.class);
	/**
	 * Named audit channel, kept apart from the class logger and written only through auditLog.
	 */
	private static final Logger auditLogger = LoggerFactory.getLogger("com.branonor.radius.AuditLog");
	
	
	public static void main(String[] args) throws Exception {

		// Runs before SpringApplication.run, so configuration is loaded and RADIUS is running
		// before the web context starts.
		initialize();
		SpringApplication.run(Application.class, args);
	}

	public static final void initialize() throws Exception{
		
	    logger.info("JVM location: " + System.getProperty("java.home"));

	    logger.debug("Initializing radius server");
		ServerConfig serverConf = ServerConfig.getInstance();

		serverConf.init(null);

		refreshRadiusServer();

	}


	/**
	 *  This assumes it is called after making changes locally, so it re-reads the config and applies it.
	 *
	 * @throws Exception
	 */
	public static void refreshRadiusServer() throws Exception{

		// A missing shared secret only logs a warning; the restart still goes ahead.
		if(ServerConfig.getInstance().getServerConfig("radius.shared_secret")==null)
			logger.warn("The shared secret is not set. Access-Request packets will be rejected.");

		RadiusLibFacade.restartRadiusServer();
		
		// Syslog is set up after the restart, as in applyConfigurationSave.
		ServerConfig.getInstance().getRadiusSetting().initSyslog();
	}
	
	public static void applyConfigurationSave() throws Exception{
		RadiusLibFacade.reloadConfiguration();
		ServerConfig.getInstance().getRadiusSetting().initSyslog();
	}

	public static void auditLog(String msg) {
		auditLogger.info(msg);
	}
}
