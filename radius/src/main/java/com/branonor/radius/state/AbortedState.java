/*
 * A failed state whose transaction-logging hook notifies the session that authentication was
 * aborted.
 */
package com.branonor.radius.state;

import com.branonor.radius.core.RadiusSession;

public class AbortedState extends FailedState {

    @Override
    protected void transactionLoggingRequest(RadiusSession session) {
        session.notifyAuthenticationAborted();
    }

}
