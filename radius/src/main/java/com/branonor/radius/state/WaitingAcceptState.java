/*
 * Acts as the factor-selection state while an accept is pending. It ignores numbered menu choices,
 * does nothing in toNextState, and leaves session restarts to the session's auth flow.
 */
package com.branonor.radius.state;

import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.core.UDPRadiusProcessor;
import com.branonor.radius.core.UDPRequestEntry;
import com.branonor.radius.state.flow.AuthenticationFlowFactory;

public class WaitingAcceptState extends SelectTypeState {
    /**
     * The flag makes the inherited selection logic skip the numbered-choice branch.
     */
    public WaitingAcceptState() {
        isWaiting = true;
    }

    @Override
    public void toNextState(RadiusSession session, Object ctx) throws Exception {
        // nothing to do while waiting
    }

    /**
     * The parent invalidates and restarts the session; here, restart handling is chosen per auth
     * flow instead.
     */
    @Override
    public RadiusSession onRestartSession(RadiusSession radiusSession, UDPRadiusProcessor udpRadiusProcessor, UDPRequestEntry udpRequestEntry) throws Exception {
        return AuthenticationFlowFactory.getInstance()
                .create(radiusSession.getAuthFlow()).onWaitingAcceptStateRestartSession(radiusSession, udpRadiusProcessor, udpRequestEntry);
    }
}
