package com.branonor.radius.state;

import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.core.RadiusState;
import com.branonor.radius.core.UDPRadiusProcessor;

/**
 * Sends an 'Access-Reject' response and notifies the session
 * that the authentication was wrong.
 *
 */
public class FailedState extends RadiusState{

    /**
     * The reject is sent before the session is told, so the reply goes out even if the
     * notification fails.
     */
    @Override
    public void toNextState(RadiusSession session, Object ctx) throws Exception {
        ((UDPRadiusProcessor) ctx).sendAccessReject(ACCESS_DENIED, session);
        transactionLoggingRequest(session);
    }

    /**
     * Subclasses can override this to change what is recorded for a failed attempt.
     */
    protected void transactionLoggingRequest(RadiusSession session) {
        session.notifyAuthenticationWrong();
    }
}
