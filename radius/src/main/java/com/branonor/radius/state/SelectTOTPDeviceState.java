/*
 * Handles the reply to the TOTP device prompt by turning the RADIUS password into a user-input
 * object, which then decides how to authenticate the session.
 */
package com.branonor.radius.state;

import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.core.RadiusState;
import com.branonor.radius.core.SelectTOTPDeviceStateUserInputFactory;
import com.branonor.radius.core.UDPRadiusProcessor;

public class SelectTOTPDeviceState extends RadiusState {
    /**
     * Static, so one factory instance serves every session and request.
     */
    private final static SelectTOTPDeviceStateUserInputFactory USER_INPUT_FACTORY = new SelectTOTPDeviceStateUserInputFactory();

    @Override
    public void toNextState(RadiusSession session, Object ctx) throws Exception {
        // ctx has to be the UDPRadiusProcessor carrying the request, or the cast fails.
        UDPRadiusProcessor udpRadiusProcessor = (UDPRadiusProcessor) ctx;
        USER_INPUT_FACTORY.createFromString(udpRadiusProcessor.getRadiusPassword())
                .authenticateOnSelectTOTPDeviceState(session, udpRadiusProcessor);
    }
}
