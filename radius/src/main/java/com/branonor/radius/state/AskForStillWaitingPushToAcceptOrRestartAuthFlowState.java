/*
 * State entered when a retry arrives while a push-to-accept is pending. It sends a challenge with
 * the DISCARD_PUSH_TO_ACCEPT message, asking the user whether to drop that push. It first sets the
 * step that will process the user's answer.
 */
package com.branonor.radius.state;

import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.core.RadiusState;
import com.branonor.radius.core.UDPRadiusProcessor;
import com.branonor.radius.core.UDPRequestEntry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AskForStillWaitingPushToAcceptOrRestartAuthFlowState extends RadiusState {

    private static final Logger LOGGER = LoggerFactory.getLogger(AskForStillWaitingPushToAcceptOrRestartAuthFlowState.class);

    @Override
    public void toNextState(RadiusSession session, Object ctx) throws Exception {
        LOGGER.info("Asking user if the authentication will be discarded.");
        session.setAuthStep(RadiusSession.AuthStep.PROCESS_WAITING_P2A_OR_RESTART_AUTH_FLOW);
        session.getRadiusResponseHandler().sendChallengeRadiusResponse(DISCARD_PUSH_TO_ACCEPT, session);
    }


    /**
     * A further retry in this state keeps the current session instead of building a new one.
     */
    @Override
    public RadiusSession onRestartSession(RadiusSession radiusSession, UDPRadiusProcessor udpRadiusProcessor,
                                          UDPRequestEntry udpRequestEntry) {
        return radiusSession;
    }

}
