/*
 * Response handler that sends nothing. Each Accept, Reject or Challenge call only logs at info
 * level, the status is always STATUS_FAILURE and the message is empty.
 */
package com.branonor.radius.core;

import com.branonor.eap.misc.RadiusCallbackStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NullRadiusResponseHandler implements RadiusResponseHandler {

	private static final Logger LOGGER = LoggerFactory.getLogger(NullRadiusResponseHandler.class);

	@Override
	public void sendAcceptRadiusResponse(String msg, RadiusSession s) throws Exception {
		LOGGER.info("Ignoring Access-Accept RADIUS response");
	}

	@Override
	public void sendRejectRadiusResponse(String msg, RadiusSession s) throws Exception {
		LOGGER.info("Ignoring Access-Reject RADIUS response");
	}

	@Override
	public void sendChallengeRadiusResponse(String msg, RadiusSession s) throws Exception {
		LOGGER.info("Ignoring Access-Challenge RADIUS response");
	}

	@Override
	public RadiusCallbackStatus getCallbackStatus() {
		return RadiusCallbackStatus.STATUS_FAILURE;
	}

	@Override
	public String getMessage() {
		return "";
	}

	@Override
	public RadiusResponseHandler challengeWith(RadiusResponseHandler handler) {
		// Ignores the given handler and returns itself, so chaining a challenge onto this handler
		// still sends nothing.
		return this;
	}
}
