/*
 * Handles the user's reply when asked to pick one of several TOTP devices: the reply text is read
 * as a device index, that factor is selected on the session, and a TOTP challenge is sent back.
 */
package com.branonor.radius.core;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TOTPDeviceSelectedOptionUserInput implements SelectTOTPDeviceStateUserInput {

    private static final Logger LOGGER = LoggerFactory.getLogger(TOTPDeviceSelectedOptionUserInput.class);
    private String text;

    public TOTPDeviceSelectedOptionUserInput(String password) {
        this.text = password;
    }

    @Override
    public void authenticateOnSelectTOTPDeviceState(RadiusSession session, UDPRadiusProcessor ctx) throws Exception {
        try {
            session.selectOATHFactor(printAsNumber());
            session.getRadiusResponseHandler().sendChallengeRadiusResponse(RadiusState.TOTP_OR, session);
        } catch (NumberFormatException | IndexOutOfBoundsException exc) {
            session.getRadiusResponseHandler().sendRejectRadiusResponse("Invalid TOTP selection for user: " + session.getUser(), session);
            LOGGER.info("Invalid TOTP selection for user: " + session.getUser());
            session.notifyAuthenticationCancelled();
        }
    }

    private int printAsNumber() {
        return Integer.parseInt(this.text);
    }
}
