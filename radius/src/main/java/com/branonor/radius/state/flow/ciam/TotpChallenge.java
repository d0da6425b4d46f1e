package com.branonor.radius.state.flow.ciam;

import java.util.Optional;

import org.secureauth.ciam.model.RadiusSessionResponse;

/**
 * Strategy for {@code action=prompt_totp} / {@code totp}. Submits the user's TOTP code
 * verbatim via {@code submitRadiusTOTP}.
 */
public class TotpChallenge extends CiamChallengeBase {

    public TotpChallenge(CiamChallengeContext context) {
        super(context);
    }

    @Override
    public Optional<RadiusSessionResponse> submit() throws Exception {
        // Like OTP and password, the code is sent verbatim, tied to the pending challenge by
        // session id and state.
        return Optional.of(context.api().submitRadiusTOTP(
                context.sessionId(), context.state(), context.userInput()));
    }

    @Override
    protected String defaultMessage() {
        return "Please enter your TOTP code";
    }
}
