/*
 * Checks TOTP/HOTP passcodes. The state hands the request to the flow object picked for the
 * session's auth flow, which validates and then finishes. Two static helpers are also called from
 * the factor-selection state, one to validate a passcode and one to report a failure.
 */
package com.branonor.radius.state;

import com.branonor.radius.api.FactorInfo;
import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.core.RadiusState;
import com.branonor.radius.core.UDPRadiusProcessor;
import com.branonor.radius.state.flow.AuthenticationFlowFactory;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TotpState extends RadiusState {
    private static final Logger logger = LoggerFactory.getLogger(TotpState.class);

    @Override
    public void toNextState(RadiusSession session, Object ctx) throws Exception {
        // The finish step is called on the object that the validate step returns, so validation
        // always runs first.
        AuthenticationFlowFactory
                .getInstance().createAuthFlowTOTPState(session.getAuthFlow())
                .onTOTPStateValidate(session, ctx).onTOTPStateFinish(session, ctx);
    }

    /**
     * Throws with the realm error text when the user has no OATH factors. Otherwise the session
     * validates the passcode, and a failure surfaces as an exception.
     */
    public static void validateOathPasscode(RadiusSession session, String value) throws Exception {
        List<FactorInfo> oathFactors = session.getOathFactors();
        if (oathFactors.size() == 0) {
            throw new Exception(TOTP_ERROR_REALM);
        }
        session.validateCurrentUserOathPasscode(value);
    }

    /**
     * Rejects the request, counts a wrong attempt on the session and logs the reason.
     */
    public static void oathPasscodeFailed(
            RadiusSession session, UDPRadiusProcessor proc, String errorMsg, String value) throws Exception {
        String message = "TOTP/HOTP auth failed for user: " + session.getUser() + ". " + errorMsg;
        proc.sendAccessReject(message, session);
        session.notifyAuthenticationWrong();
        logger.info(message);
        // The digit check keeps non-numeric input out of the trace log entirely.
        if (value != null && value.matches("\\d+")) {
            // log only the length, never the passcode itself
            logger.trace("Otp entered with " + value.length() + " digits");
        }
    }
}
