/*
 * Per-session state for a RADIUS exchange: step changes to wait, failed or type selection, a
 * string key/value store, the client, the end-user IP, the affinity cookie and the transaction id.
 */
package com.branonor.radius.api;

import com.branonor.radius.core.RadiusClient;

import jakarta.ws.rs.core.Cookie;

public interface ISessionContext {
	void toWaitStep();

	void toFailedStep();

	void toSelectTypeStep();

    String getEndUserIp();

	void setContext(String key, String value);

	String getContext(String key);

    RadiusClient getRadiusClient();

    boolean isInvalid();

    void setSessionAffinityCookie(Cookie sessionAffinityCookie);

    Cookie getSessionAffinityCookie();

    String getTransactionId();
}
