/*
 * Handles a request by building the authentication flow object for the session's auth flow and
 * running three of its steps in order: protocol validation, user and password validation, and the
 * final response.
 */
package com.branonor.radius.state;

import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.core.RadiusState;
import com.branonor.radius.state.flow.AuthenticationFlow;
import com.branonor.radius.state.flow.AuthenticationFlowFactory;

public class OIDCState extends RadiusState {
    @Override
    public void toNextState(RadiusSession session, Object ctx) throws Exception {

        // Each step returns the flow, so the calls chain; compared with PasswordState, the user
        // management, empty-password challenge, adaptive and second-factor steps do not run here.
        AuthenticationFlow authenticationFlow = AuthenticationFlowFactory.getInstance().create(session.getAuthFlow());

        //Step 1: Protocol validation
        authenticationFlow.onPasswordStateValidateProtocol(session)
                .onPasswordStateValidateUserAndPassword(session, ctx)
                .onPasswordStateFinish(session, ctx);
    }
}
