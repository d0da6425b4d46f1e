/*
 * Ends a successful authentication by sending an Access-Accept with the access-granted message,
 * leaving the session itself in place.
 */
package com.branonor.radius.state;

import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.core.RadiusState;

public class SucceededState extends RadiusState {
    @Override
    public void toNextState(RadiusSession session, Object ctx) throws Exception {
        session.getRadiusResponseHandler().sendAcceptRadiusResponse(ACCESS_GRANTED, session);

        // NEVER do session.invalidate() here
    }
}
