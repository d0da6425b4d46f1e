package com.branonor.radius.core;

import com.branonor.eap.misc.RadiusCallbackStatus;

/**
 * This class complies the default behavior of all the radius responses to the Radius Client.
 *
 */
public class DefaultRadiusResponseHandler implements RadiusResponseHandler {

    @Override
    public void sendAcceptRadiusResponse(String msg, RadiusSession session) throws Exception{
        // In proxy mode the reply built from the upstream proxy answer is sent and no
        // success notification is raised here.
        if(ServerConfig.getInstance().isProxy()) {
            ServerConfig.getInstance().getServerSocket().send(session.createDatagramPacketFromSuccessProxyReply());
        } else {
             RadiusLibFacade.sendAcceptRadiusResponse(msg, session); 
             // OIDC flows skip the success notification on this path.
             if (session.getAuthFlow() != AuthFlow.OIDC) {
                 session.notifyAuthenticationSuccess();
             }
        }
    }

    @Override
    public void sendRejectRadiusResponse(String msg, RadiusSession session) throws Exception {
        RadiusLibFacade.sendRejectRadiusResponse(msg, session);
    }

    @Override
    public void sendChallengeRadiusResponse(String msg, RadiusSession session) throws Exception {
            RadiusLibFacade.sendChallengeRadiusResponse(msg, session);
    }

    @Override
    public RadiusCallbackStatus getCallbackStatus() {
        // This handler keeps no callback state; replies go straight to the client.
        return null;
    }

    @Override
    public String getMessage() {
        return null;
    }

    @Override
    public RadiusResponseHandler challengeWith(RadiusResponseHandler another) {
        // The given handler replaces this one.
        return another;
    }
}
