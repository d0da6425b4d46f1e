package com.branonor.radius.state.flow.ciam;

import java.util.Optional;

import org.secureauth.ciam.model.RadiusSessionResponse;

/**
 * Strategy for {@code action=prompt_password} / {@code password}. The user's response is
 * sent to the API verbatim, with no client-side transformation.
 */
public class PasswordChallenge extends CiamChallengeBase {

    public PasswordChallenge(CiamChallengeContext context) {
        super(context);
    }

    @Override
    public Optional<RadiusSessionResponse> submit() throws Exception {
        // Session id and state tie the password to the API's pending challenge; the input is
        // passed unmodified.
        return Optional.of(context.api().submitRadiusPassword(
                context.sessionId(), context.state(), context.userInput()));
    }

    @Override
    protected String defaultMessage() {
        return "Please enter your password";
    }
}
