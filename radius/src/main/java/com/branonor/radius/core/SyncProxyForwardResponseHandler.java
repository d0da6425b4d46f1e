/*
 * Handles an accepted proxied request by building the session's authentication flow, running the
 * onAccessAccept hook, then notifying the session of success.
 */
package com.branonor.radius.core;

import com.branonor.radius.state.flow.AuthenticationFlowFactory;

public class SyncProxyForwardResponseHandler extends DefaultRadiusResponseHandler {

    @Override
    public void sendAcceptRadiusResponse(String msg, RadiusSession session) throws Exception {
        AuthenticationFlowFactory.getInstance().create(session.getAuthFlow());
        onAccessAccept(session);
        session.notifyAuthenticationSuccess();

    }

    /**
     * Sends the session's proxy success reply through the server socket, then audits it; an
     * exception here means notifyAuthenticationSuccess never runs.
     */
    protected void onAccessAccept(RadiusSession session) throws Exception {
        ServerConfig.getInstance().getServerSocket().send(session.createDatagramPacketFromSuccessProxyReply());
        Application.auditLog("Sending Proxy Response : Granted access to user: " + session.getUser()+
                "; " + session.getAdditionalLogInfo());
    }
}
