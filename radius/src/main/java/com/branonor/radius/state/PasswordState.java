package com.branonor.radius.state;

import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.core.RadiusState;
import com.branonor.radius.state.flow.AuthenticationFlow;
import com.branonor.radius.state.flow.AuthenticationFlowFactory;

/**
 * This PasswordState it is responsible for validate that we have received the
 * correct password for user parameters.
 *
 */
public class PasswordState extends RadiusState {

    @Override
    public void toNextState( RadiusSession session, Object ctx ) throws Exception {
        // The order matters: each step may send a response and end the chain, and the password
        // check runs only after user management and adaptive checks.
        AuthenticationFlow authenticationFlow = AuthenticationFlowFactory.getInstance().create(session.getAuthFlow());

        //Step 1: Protocol validation
        authenticationFlow.onPasswordStateValidateProtocol(session)
                //Step 2: User management validation
                .onPasswordStateValidateUserManagement(session, ctx)
                //Step 3: Send a password challenge if the password is empty and required
                .onPasswordStateSendChallengeIfPasswordIsEmptyAndIsRequired(session, ctx)
                //Step 4 perform Query Adaptive work if is enabled
                .onPasswordStatePerformQueryAdaptive(session, ctx)
                //Step 4: Validate user and password
                .onPasswordStateValidateUserAndPassword(session, ctx)
                //Step 5: Get and validate the user's second factors
                .onPasswordStateGetAndValidateSecondFactors(session, ctx)
                //Step 6: Finalize and send the response
                .onPasswordStateFinish(session, ctx);
    }
}
