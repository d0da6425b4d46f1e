/*
 * Checks the reply sent after the Push-To-Accept symbol challenge. A blank reply counts as 1, and
 * any nonzero number asks the IdP whether the push was accepted, using the reference id and
 * affinity cookie that PS2AState stored. Success resets the user's throttle and runs otpSuccess. A
 * reply of 0 restarts at the password step for the flows that allow it, and non-numeric input is
 * rejected.
 */
package com.branonor.radius.state;

import com.branonor.radius.core.AuthFlow;
import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.core.RadiusState;
import com.branonor.radius.core.UDPRadiusProcessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This state it is responsible for validate that the user push to accept properly.
 *
 */
public class PS2APostState extends RadiusState {

    private static final Logger logger = LoggerFactory.getLogger(PS2APostState.class);

    @Override
    public void toNextState( RadiusSession session, Object ctx ) throws Exception {
        UDPRadiusProcessor proc = (UDPRadiusProcessor) ctx;


        final AuthFlow flow = session.getAuthFlow();
        int input;

        try{
            input = getInputCode(proc);
        }catch(NumberFormatException e){
            proc.sendAccessReject(ACCESS_DENIED, session);
            return;
        }

        if (input != 0) {
            boolean validP2A = session.getApiAccess().isValidSymbolPushToAccept(session.getUser(), session.getReferenceId(), session.getSessionAffinityCookie());

            if (validP2A) {
                // A failed throttle reset is only logged and does not stop the success path.
                boolean resetCounterOkay = session.getApiAccess().resetUserThrottle(session.getUser());
                if(!resetCounterOkay){
                    logger.error( "Cannot reset throttle User: " + session.getUser() + " not found - ID: " + session.getId() );
                }

                otpSuccess(session, proc);
            } else {
                // When the session's step is SELECT_TYPE, the factor list challenge is sent again
                // instead of a reject.
                if (RadiusSession.AuthStep.SELECT_TYPE.equals(session.getAuthStep())) {
                    //Return to select factor list as Push to Accept did not pass
                    logger.info("Returning to select factor list as Push-To-Accept request expired.");
                    session.getRadiusResponseHandler().sendChallengeRadiusResponse(session.getSecondFactorsChallenge().printChallengeMessage(), session);
                }else{
                    proc.sendAccessReject(ACCESS_DENIED, session);
                }
            }
        } else {
            // Same back-out as in OtpState: the remembered factor and preference are cleared,
            // PASSWORD_SEC and SEC_FA continue as SEC_FA, and SECFA_PASSWORD keeps its flow.
            if(flow == AuthFlow.PASSWORD_SEC || flow == AuthFlow.SEC_FA || flow == AuthFlow.SECFA_PASSWORD) {
                session.setLast2FAValue(null);
                session.clearLast2FA();
                session.setPreferredMFA(null);
                if(flow != AuthFlow.SECFA_PASSWORD) {
                    session.setAuthFlow(AuthFlow.SEC_FA);
                }
                RadiusSession.AuthStep.PASSWORD.toNextState(session, ctx);
            } else {
                proc.sendAccessReject(ACCESS_DENIED, session);
            }
        }
    }

    /**
     * Same as OtpState.otpSuccess: SECFA_PASSWORD switches to the PASSWORD flow and challenges for
     * the password, and other flows go to SUCCEEDED.
     */
    public static void otpSuccess(RadiusSession session, UDPRadiusProcessor proc) throws Exception {
        final AuthFlow flow = session.getAuthFlow();

        if(flow == AuthFlow.SECFA_PASSWORD) {
            session.setAuthFlow(AuthFlow.PASSWORD);
            session.setAuthStep(RadiusSession.AuthStep.PASSWORD);
            session.getRadiusResponseHandler().sendChallengeRadiusResponse(PASSWORD_CHALLENGE, session);
        } else {
            RadiusSession.AuthStep.SUCCEEDED.toNextState(session, proc);
        }
    }

    private int getInputCode(UDPRadiusProcessor proc) throws NumberFormatException {
        String radiusPassword = proc.getRadiusPassword();

        // An empty or whitespace reply becomes "1", so just pressing enter confirms the push
        // rather than going back.
        if(radiusPassword.isBlank()){
            radiusPassword = "1";
        }

        return Integer.parseInt(radiusPassword);
    }
}
