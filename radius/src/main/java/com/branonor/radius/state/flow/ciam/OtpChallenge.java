package com.branonor.radius.state.flow.ciam;

import java.util.Optional;

import org.secureauth.ciam.model.RadiusSessionResponse;

/**
 * OTP challenge strategy covering delivery methods that all share the verbatim OTP code
 * as user input and a single submit endpoint: {@code prompt_otp}, {@code email_otp},
 * {@code sms_otp} and {@code voice_otp}.
 */
public class OtpChallenge extends CiamChallengeBase {

    public OtpChallenge(CiamChallengeContext context) {
        super(context);
    }

    @Override
    public Optional<RadiusSessionResponse> submit() throws Exception {
        // The same submit call serves every OTP delivery channel; the API tells them apart by
        // session and state, not by the action.
        return Optional.of(context.api().submitRadiusOTP(
                context.sessionId(), context.state(), context.userInput()));
    }

    @Override
    protected String defaultMessage() {
        return "Please enter your OTP";
    }
}
