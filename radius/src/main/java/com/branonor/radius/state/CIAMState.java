/*
 * Runs a shortened password chain on the session's configured flow: protocol check, password
 * challenge, user and password verification, then finish, skipping adaptive auth and second-factor
 * retrieval. Each call runs on the flow the previous call returned.
 */
package com.branonor.radius.state;

import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.core.RadiusState;
import com.branonor.radius.state.flow.AuthenticationFlowFactory;

public class CIAMState extends RadiusState{

    @Override
    public void toNextState(RadiusSession session, Object ctx) throws Exception {
        AuthenticationFlowFactory.getInstance()
                .create(session.getAuthFlow())
                .onPasswordStateValidateProtocol(session)
                .onPasswordStateSendChallengeIfPasswordIsEmptyAndIsRequired(session, ctx)
                .onPasswordStateValidateUserAndPassword(session, ctx)
                .onPasswordStateFinish(session, ctx);
    }

}
