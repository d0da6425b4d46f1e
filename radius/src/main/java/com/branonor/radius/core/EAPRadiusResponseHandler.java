/*
 * Records the RADIUS outcome instead of sending a packet: each send method stores a status and a
 * message, which the caller reads back through getCallbackStatus and getMessage. Both stay null
 * until a send method runs, and each later call overwrites the earlier values.
 */
package com.branonor.radius.core;

import com.branonor.eap.misc.RadiusCallbackStatus;

/**
 * This class against the intuitive flow to complies EAP specific behavior.
 * 
 *
 */
public class EAPRadiusResponseHandler implements RadiusResponseHandler {
    
    private RadiusCallbackStatus status = null;
    private String msg;
    
    @Override
    public void sendAcceptRadiusResponse(String msg, RadiusSession session) throws Exception {
        // Only acceptance also notifies the session of success and saves its last 2FA options.
        status = RadiusCallbackStatus.STATUS_SUCCESS;
        this.msg = msg;
        session.notifyAuthenticationSuccess();
        session.saveLast2FAOptions();
    }

    @Override
    public void sendRejectRadiusResponse(String msg, RadiusSession session) throws Exception {
        status = RadiusCallbackStatus.STATUS_FAILURE;
        this.msg = msg;
    }

    @Override
    public void sendChallengeRadiusResponse(String msg, RadiusSession session) throws Exception {
        status = RadiusCallbackStatus.STATUS_SEND_NEXT_CHALLENGE;
        this.msg = msg;
    }

    @Override
    public RadiusCallbackStatus getCallbackStatus() {
        return status;
    }

    @Override
    public String getMessage() {
        return msg;
    }

    @Override
    public RadiusResponseHandler challengeWith(RadiusResponseHandler another) {
        return another; //do nothing
    }
}
