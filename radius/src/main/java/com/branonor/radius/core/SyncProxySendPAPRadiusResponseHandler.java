/*
 * Overrides the hook so an accept goes out through RadiusLibFacade as "Access granted" instead.
 */
package com.branonor.radius.core;

public class SyncProxySendPAPRadiusResponseHandler extends SyncProxyForwardResponseHandler {

    @Override
    protected void onAccessAccept(RadiusSession session) throws Exception {

        RadiusLibFacade.sendAcceptRadiusResponse("Access granted", session);
    }
}
