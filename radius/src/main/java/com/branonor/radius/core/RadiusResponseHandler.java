package com.branonor.radius.core;

import com.branonor.eap.misc.RadiusCallbackStatus;

/**
 * The interface Radius response handler.
 */
public interface RadiusResponseHandler {
    /**
     * Send accept radius response.
     *
     * @param msg     the msg
     * @param session the session
     * @throws Exception the exception
     */
    void sendAcceptRadiusResponse(String msg, RadiusSession session) throws Exception;

    /**
     * Send reject radius response.
     *
     * @param msg     the msg
     * @param session the session
     * @throws Exception the exception
     */
    void sendRejectRadiusResponse(String msg, RadiusSession session) throws Exception;

    /**
     * Send challenge radius response.
     *
     * @param msg     the msg
     * @param session the session
     * @throws Exception the exception
     */
    void sendChallengeRadiusResponse(String msg, RadiusSession session) throws Exception;

    /**
     * Gets callback status.
     *
     * @return the callback status
     */
    RadiusCallbackStatus getCallbackStatus();

    /**
     * Gets message.
     *
     * @return the message
     */
    String getMessage();

    /**
     * Challenge with radius response handler.
     *
     * @param radiusResponseHandler the radius response handler
     * @return the radius response handler
     */
    RadiusResponseHandler challengeWith(RadiusResponseHandler radiusResponseHandler);
}
