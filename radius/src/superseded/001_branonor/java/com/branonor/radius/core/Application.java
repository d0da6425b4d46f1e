package com.branonor.radius.core;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.ComponentScan;

@SpringBootApplication
@ComponentScan("com.branonor.radius.admin.web")
public class Application {

    private static final Logger logger = 
            LoggerFactory.getLogger(Application.class);

    private static final Logger auditLogger = 
            LoggerFactory.getLogger("com.branonor.radius.AuditLog");

    /**
     * Entry point for the Spring Boot application.
     *
     * @param args command line arguments
     */
    public static void main(String[] args) throws Exception {

        // The server is configured and started before the embedded web server runs.
        initialize();

        // Initialize and start embedded server
        SpringApplication.run(Application.class, args);
    }

    /**
     * Initializes the radius server by loading the configuration and starting
     * a listening instance.
     *
     */
    public static final void initialize() throws Exception {

        logger.info("JVM location: " + System.getProperty("java.home"));
        logger.debug("Initializing radius server");

        // Configuration must be loaded before the server socket is refreshed and the server
        // restarted.
        ServerConfig.getInstance().init(null);
        ServerConfig.getInstance().refreshServerSocket();

        refreshRadiusServer();
    }

    /**
     * Restarts the radius server and re-initializes syslog.
     * 
     * @throws Exception 
     */
    public static void refreshRadiusServer() throws Exception {
        // A missing shared secret is only warned about; startup still proceeds.
        if (ServerConfig.getInstance()
                .getServerConfig("radius.shared_secret") == null) {
            logger.warn("The shared secret is not set. Access-Request packets "
                    + "will be rejected.");
        }

        RadiusLibFacade.restartRadiusServer();

        // Syslog is set up again after each restart.
        ServerConfig.getInstance().getRadiusSetting().initSyslog();
    }

    /**
     * Messages go to a separate named logger so audit entries can be routed apart.
     */
    public static void auditLog(String msg) {
        auditLogger.info(msg);
    }

}
