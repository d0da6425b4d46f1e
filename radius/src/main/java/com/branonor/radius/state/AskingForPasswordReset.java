/*
 * Handles the reply to a password-reset prompt. The user types the old and new passwords joined by
 * '/', the IdP API changes the password, and authentication continues at the password step using
 * the new one.
 */
package com.branonor.radius.state;

import com.branonor.radius.api.PasswordChangeFailedException;
import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.core.RadiusState;
import com.branonor.radius.core.UDPRadiusProcessor;

public class AskingForPasswordReset extends RadiusState {

    private static final String OLD_PASSWORD_NEW_PASSWORD_DIVIDER = "/";

    @Override
    public void toNextState(RadiusSession session, Object ctx) throws Exception {
        UDPRadiusProcessor udpRadiusProcessor = (UDPRadiusProcessor) ctx;
        try {
            // "old/new" splits into ["old","new"]; "a/b/c" uses a and b. With no '/' there is no
            // index 1, which leads to the format reject below.
            String[] passwordsArray = udpRadiusProcessor.getRadiusPassword().split(OLD_PASSWORD_NEW_PASSWORD_DIVIDER);
            session.getApiAccess().changePassword(session.getUser(), passwordsArray[0], passwordsArray[1]);
            // The password step that follows validates the request password, so it must now hold
            // the new password.
            udpRadiusProcessor.setRadiusPassword(passwordsArray[1]);
            session.setAuthStep(RadiusSession.AuthStep.PASSWORD);
            session.toNextState(ctx);
        } catch (PasswordChangeFailedException exc) {
            session.getRadiusResponseHandler()
                    .sendRejectRadiusResponse(exc.getMessage(), session);
        } catch (ArrayIndexOutOfBoundsException exc) {
            session.getRadiusResponseHandler()
                    .sendRejectRadiusResponse("Incorrect old_password/new_password format. Forgot to enter the '/' as separator ?", session);
        } catch (Exception exc) {
            session.toFailedStep();
            session.toNextState(ctx);
        }
    }
}
