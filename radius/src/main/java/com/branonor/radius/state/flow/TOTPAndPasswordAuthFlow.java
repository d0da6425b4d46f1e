/*
 * Checks a one-time passcode and a password sent together in the RADIUS password field, separated
 * by '/'. The passcode is validated as an OATH factor, and the password is then checked through
 * the API with the end user's IP. If there is no separator, the flow fails with an invalid-format
 * message. An exception from either check becomes a failed flow that carries the exception's
 * message. On success the same flow object is returned.
 */
package com.branonor.radius.state.flow;

import com.branonor.radius.api.ValidateUserPasswordRequest;
import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.core.RadiusState;
import com.branonor.radius.core.UDPRadiusProcessor;
import com.branonor.radius.state.TotpState;

public class TOTPAndPasswordAuthFlow extends TOTPAuthFlow {

    public TOTPAndPasswordAuthFlow(String name) {
        super(name);
    }

    @Override
    public AuthenticationFlow onTOTPStateValidate(RadiusSession session, Object ctx) {
        session.setSelectedFactorType("oath");

        UDPRadiusProcessor proc = (UDPRadiusProcessor) ctx;
        // Expected input: <passcode>/<password>
        int sep = proc.getRadiusPassword().indexOf('/');

        if (sep == -1) {
            return AuthenticationFlowFactory
                    .getInstance()
                    .createFailedAuthFlowWithMessageStageAndToken(
                            RadiusState.INVALID_FORMAT_T_P,
                            "TOTP/HOTP auth",
                            "?");
        }

        String value = proc.getRadiusPassword().substring(0, sep);

        try {

            session.setSelectedFactorType("oath");
            // The passcode is checked first, so if it is rejected the password request is never
            // sent.
            TotpState.validateOathPasscode(session, value);
            session.getApiAccess().validateUserPassword(
                    new ValidateUserPasswordRequest()
                            .userId(session.getUser())
                            .password(proc.getRadiusPassword().substring(sep + 1))
                            .enduserIp(session.getEndUserIp()));
            return this;
        } catch (Exception exc) {
            return AuthenticationFlowFactory
                    .getInstance()
                    .createFailedAuthFlowWithMessageAndStage(
                            exc.getMessage(),
                            "TOTP/HOTP auth");
        }

    }

}
