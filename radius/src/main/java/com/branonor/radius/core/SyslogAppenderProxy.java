/*
 * Keeps a UDP syslog appender attached to the log4j root logger, using the host, port and
 * enterprise number held in static fields. initialize validates the port, stores the settings,
 * registers a reconfiguration listener for the context and swaps any earlier appender for a new
 * one; disable clears the flag and detaches it. When log4j installs a new Configuration, the
 * listener adds the appender to it while enabled. Every state change runs under the class lock,
 * including the listener's.
 */
package com.branonor.radius.core;

import java.beans.PropertyChangeEvent;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.SyslogAppender;
import org.apache.logging.log4j.core.config.AbstractConfiguration;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.net.Protocol;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds to the root logger, or removes, a syslog appender sending RFC 5424 messages over UDP. The
 * appender is attached again whenever log4j replaces its configuration, for example when Spring
 * Boot initialises logging after the server has started.
 */
public final class SyslogAppenderProxy {

	private static final Logger LOGGER = LoggerFactory.getLogger(SyslogAppenderProxy.class);

	private static final String APPENDER_NAME = "RadiusSyslogAppender";
	private static final String APP_NAME = "RadiusServer";
	private static final String RFC5424 = "RFC5424";
	private static final String MDC_ID = "mdc";

	private static String host;
	private static int port;
	private static String privateEnterpriseNumber;
	private static boolean enabled = false;
	private static LoggerContext listenedContext;

	private SyslogAppenderProxy() {
	}

	/**
	 * Replaces any syslog appender added before. The private enterprise number names the
	 * structured data that carries the MDC ("mdc@PEN"); an empty one keeps the log4j default.
	 */
	public static synchronized void initialize(String host, String port, String privateEnterpriseNumber) {
		int portNumber;
		// The port is parsed before any field changes, so a bad value such as "abc" or null leaves
		// earlier settings in force; " 1514 " trims to 1514.
		try {
			portNumber = Integer.parseInt(StringUtils.trimToEmpty(port));
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException(port + " is not a valid syslog port");
		}
		LoggerContext context = getLoggerContext();
		// Without log4j-core nothing is stored, so the enabled flag keeps its previous value.
		if (context == null) {
			return;
		}
		SyslogAppenderProxy.host = StringUtils.trim(host);
		SyslogAppenderProxy.port = portNumber;
		SyslogAppenderProxy.privateEnterpriseNumber = StringUtils.trimToEmpty(privateEnterpriseNumber);
		SyslogAppenderProxy.enabled = true;

		listenToReconfiguration(context);
		Configuration configuration = context.getConfiguration();
		// Removing first means repeated initialize calls leave one appender, not two with the same
		// name.
		removeAppender(configuration);
		addAppender(configuration);
		context.updateLoggers();
	}

	public static synchronized void disable() {
		enabled = false;
		LoggerContext context = getLoggerContext();
		if (context == null) {
			return;
		}
		if (removeAppender(context.getConfiguration())) {
			context.updateLoggers();
			LOGGER.info("Syslog appender removed");
		}
	}

	private static LoggerContext getLoggerContext() {
		Object context = LogManager.getContext(false);
		if (context instanceof LoggerContext) {
			return (LoggerContext) context;
		}
		LOGGER.warn("Syslog can't be configured: log4j-core is not the logging implementation");
		return null;
	}

	private static void listenToReconfiguration(LoggerContext context) {
		// Identity comparison, so repeated calls on the same context add the listener only once.
		if (listenedContext == context) {
			return;
		}
		listenedContext = context;
		context.addPropertyChangeListener(SyslogAppenderProxy::onConfigurationChange);
	}

	private static void onConfigurationChange(PropertyChangeEvent event) {
		// Other property changes, or a config event without a Configuration, are ignored.
		if (!LoggerContext.PROPERTY_CONFIG.equals(event.getPropertyName())
				|| !(event.getNewValue() instanceof Configuration)) {
			return;
		}
		synchronized (SyslogAppenderProxy.class) {
			Configuration configuration = (Configuration) event.getNewValue();
			// The existing-appender check avoids a second copy when the new configuration already
			// carries one.
			if (enabled && configuration.getAppender(APPENDER_NAME) == null) {
				addAppender(configuration);
				((LoggerContext) event.getSource()).updateLoggers();
			}
		}
	}

	private static void addAppender(Configuration configuration) {
		SyslogAppender.Builder<?> builder = SyslogAppender.newSyslogAppenderBuilder()
				.setHost(host)
				.setPort(port)
				.setProtocol(Protocol.UDP)
				.setFormat(RFC5424)
				.setAppName(APP_NAME)
				.setIncludeMdc(true)
				.setMdcId(MDC_ID)
				.setNewLine(false)
				.setName(APPENDER_NAME)
				.setConfiguration(configuration);
		// trimToEmpty guarantees a non-null value here; an empty one leaves the builder's default.
		if (!privateEnterpriseNumber.isEmpty()) {
			builder.setEnterpriseNumber(privateEnterpriseNumber);
		}
		SyslogAppender appender = builder.build();
		// A null build is logged and nothing is attached, so logging continues without syslog.
		if (appender == null) {
			LOGGER.error("Syslog appender for {}:{} could not be created", host, port);
			return;
		}
		// Started before attaching, so the root logger never routes events to a stopped appender.
		appender.start();
		configuration.addAppender(appender);
		// Null level and filter send every event that reaches the root logger.
		configuration.getRootLogger().addAppender(appender, null, null);
		LOGGER.info("Syslog appender sending RFC 5424 messages to {}:{} over UDP", host, port);
	}

	private static boolean removeAppender(Configuration configuration) {
		Appender appender = configuration.getAppender(APPENDER_NAME);
		// The root reference is dropped even when the configuration has no appender by that name.
		configuration.getRootLogger().removeAppender(APPENDER_NAME);
		if (appender == null) {
			return false;
		}
		// The Configuration interface has no removeAppender, so only AbstractConfiguration
		// subclasses drop it from their appender map.
		if (configuration instanceof AbstractConfiguration) {
			((AbstractConfiguration) configuration).removeAppender(APPENDER_NAME);
		}
		appender.stop();
		return true;
	}
}
