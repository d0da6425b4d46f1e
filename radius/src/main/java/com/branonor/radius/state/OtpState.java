/*
 * Handles the user's reply to a second-factor challenge. A reply of three or more non-blank
 * characters is checked as a passcode against OATH, PIN or the session OTP, depending on the
 * selected factor type. A shorter reply is read as a 1-based menu number that either picks a
 * device for SelectTypeState or, with 0, restarts at the password step. A correct passcode goes
 * through otpSuccess, and a wrong code or bad number sends an Access-Reject.
 */
package com.branonor.radius.state;

import com.branonor.radius.api.FactorInfo;
import com.branonor.radius.core.AuthFlow;
import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.core.RadiusState;
import com.branonor.radius.core.UDPRadiusProcessor;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This state is responsible for validating the received passcode,
 * or the factor option selected by the user.
 *
 */
public class OtpState extends RadiusState {

    private static final Logger logger = LoggerFactory.getLogger(OtpState.class);

    @Override
    public void toNextState(RadiusSession session, Object ctx) throws Exception {
        UDPRadiusProcessor proc = (UDPRadiusProcessor) ctx;
        final String type = session.getSelectedFactorType();

        if(isAnOTP(proc.getRadiusPassword())){
            if ( "oath".equals(type) ) {
                try {
                    // validateOathPasscode reports a wrong code by throwing, so failure is handled
                    // in the catch block and the exception message is passed on.
                    TotpState.validateOathPasscode(session,proc.getRadiusPassword());
                    otpSuccess(session, proc);
                } catch (Exception exc) {
                    TotpState.oathPasscodeFailed(session, proc, exc.getMessage(),proc.getRadiusPassword());
                }
            } else if ( "pin".equals(type) ) {
                //Check the pin against the api
                Boolean validPin = session.getApiAccess().validateUserPin(session.getUser(), proc.getRadiusPassword());

                if (validPin) {
                    otpSuccess(session, proc);
                } else {
                    // FAILED sends an Access-Reject with ACCESS_DENIED and marks the
                    // authentication as wrong.
                    RadiusSession.AuthStep.FAILED.toNextState(session, ctx);
                }
            } else {
                if(session.verifyOtp(proc.getRadiusPassword())){
                    otpSuccess(session, proc);
                }else {
                    //There's an incorrect OTP
                    session.notifyAuthenticationWrong();
                    // Unlike the PIN branch, a wrong OTP is rejected here with OTP_FAILED rather
                    // than through FAILED.
                    proc.sendAccessReject(OTP_FAILED, session);
                }
            }
        }
        else{
            int sOpt;
            try {
                // Reached for null or replies of at most two characters, such as "2" or "0";
                // non-numeric text ends the request as cancelled.
                sOpt = Integer.parseInt(proc.getRadiusPassword());
            } catch (NumberFormatException e) {
                logger.info("Input can't be parsed as integer: " + proc.getRadiusPassword() + " for user: " + session.getUser());
                proc.sendAccessReject(OTP_FAILED, session);
                session.notifyAuthenticationCancelled();
                return;
            }
            // Menu numbers are 1-based: "2" gives option 1, the second factor, and "0" gives -1,
            // the go-back choice.
            int option = sOpt - 1;
            final AuthFlow flow = session.getAuthFlow();
            final List<FactorInfo> factors = session
                    .getAuthTypes()
                    .get(type);

            if(option == -1){
                // Going back clears the remembered factor and preference so the user is asked
                // again; PASSWORD_SEC and SEC_FA continue as SEC_FA, SECFA_PASSWORD keeps its
                // flow, and other flows are rejected.
                if(flow == AuthFlow.PASSWORD_SEC || flow == AuthFlow.SEC_FA || flow == AuthFlow.SECFA_PASSWORD) {
                    session.setLast2FAValue(null);
                    session.clearLast2FA();
                    session.setPreferredMFA(null);
                    if(flow != AuthFlow.SECFA_PASSWORD) {
                        session.setAuthFlow(AuthFlow.SEC_FA);
                    }
                    RadiusSession.AuthStep.PASSWORD.toNextState(session, ctx);
                } else {
                    proc.sendAccessReject(OTP_LENGTH_ONE, session);
                    session.notifyAuthenticationCancelled();
                }
            } else {
                // Negative inputs such as -5 give option -6 and are rejected like too large ones.
                if (option < 0 || option >= factors.size()) {
                    proc.sendAccessReject(OTP_LENGTH_ONE, session);
                    session.notifyAuthenticationCancelled();
                } else {

                    // With a single factor there is no list to choose from, so even a valid option
                    // 0 is rejected.
                    if (factors.size() == 1) {
                        proc.sendAccessReject(OTP_LENGTH_ONE, session);
                        session.notifyAuthenticationCancelled();
                    } else {
                        FactorInfo factor = factors.get(option);
                        // The chosen device's value is recorded so that
                        // SelectTypeState.processTypeFactor works with that device.
                        session.setLast2FAValue(factor.getValue());

                        SelectTypeState.processTypeFactor(proc, session);
                    }
                }
            }
        }
    }

    /**
     * In SECFA_PASSWORD the second factor comes before the password, so success switches to the
     * PASSWORD flow and step and challenges for the password; every other flow finishes as
     * SUCCEEDED.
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

    /**
     * Example: "123456" is a passcode, while "2", " 2 " or "" is treated as a menu choice.
     */
    private boolean isAnOTP(String password){
        return
            password != null &&
            password.trim().length() != 0 &&
            password.trim().length() > 2;
    }
}
