package com.branonor.radius.core;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * The SelectedTOTPDeviceStateEmptyUserInput represents an empty selection sent by
 * the user.
 * </p>
 */
public class SelectedTOTPDeviceStateEmptyUserInput implements SelectTOTPDeviceStateUserInput {
    private static final Logger LOGGER =  LoggerFactory.getLogger( SelectedTOTPDeviceStateEmptyUserInput.class);

    /**
     * Sends back to the user with a REJECT response an error message.
     */
    @Override
    public void authenticateOnSelectTOTPDeviceState( RadiusSession radiusSession, UDPRadiusProcessor ctx ) throws Exception
    {
        // Reject is sent before the session is marked cancelled, so the client gets the error
        // message even though the session ends here.
        radiusSession.getRadiusResponseHandler().sendRejectRadiusResponse("Invalid empty selection for user: " + radiusSession.getUser(),radiusSession);
        LOGGER.info("Invalid empty selection for user: " + radiusSession.getUser());
        // An empty selection ends the attempt rather than prompting again.
        radiusSession.notifyAuthenticationCancelled();
    }
}
