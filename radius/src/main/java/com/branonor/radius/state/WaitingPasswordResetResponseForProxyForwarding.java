/*
 * Forwards the password change request to the configured proxy. On success, it tells the user the
 * password changed and moves the session to the failed step so they are disconnected. On any
 * error, it relays the proxy's reply to the client and invalidates the session.
 */
package com.branonor.radius.state;

import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.core.RadiusState;
import com.branonor.radius.core.UDPRadiusProcessor;
import com.branonor.radius.core.UDPRequestEntry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WaitingPasswordResetResponseForProxyForwarding extends RadiusState {

    private static final Logger LOGGER = LoggerFactory.getLogger(WaitingPasswordResetResponseForProxyForwarding.class);

    @Override
    public void toNextState(RadiusSession session, Object ctx) throws Exception {
        // The catch also covers the success message and the step change, so a failure there also
        // ends with the proxy reply being relayed and the session invalidated.
        try {
            LOGGER.debug("Trying change the password.");
            session.forwardUDPRequestAgainstConfiguratedProxy();
            LOGGER.debug("The password was changed successfully.");
            session.getRadiusResponseHandler().sendChallengeRadiusResponse("The password was changed successfully. You will be disconnected now.", session);
            session.toFailedStep();
        } catch (Exception exc) {
            LOGGER.debug("Error changing the password.");
            session.forwardProxyResponseToRadiusClient();
            session.invalidate();
        }
    }

    /**
     * Returns the same session, so a restart request does not replace it.
     */
    @Override
    public RadiusSession onRestartSession(RadiusSession radiusSession, UDPRadiusProcessor udpRadiusProcessor, UDPRequestEntry udpRequestEntry) {
        return radiusSession;
    }
}
