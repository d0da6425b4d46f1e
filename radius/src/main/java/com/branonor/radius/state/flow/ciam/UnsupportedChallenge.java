package com.branonor.radius.state.flow.ciam;

import java.util.Optional;

import org.secureauth.ciam.model.RadiusSessionResponse;

/**
 * Fallback strategy used when the API returns an {@code action} that has no registered
 * strategy. Renders a generic prompt, but {@code submit()} throws instead of guessing how
 * to interpret the response.
 */
public class UnsupportedChallenge extends CiamChallengeBase {

    public UnsupportedChallenge(CiamChallengeContext context) {
        super(context);
    }

    @Override
    public Optional<RadiusSessionResponse> submit() {
        // Rendering still works so the user sees a prompt; only submitting the answer fails, and
        // the exception carries the unrecognized action.
        throw new IllegalStateException(
                "Unsupported CIAM challenge type: " + context.action());
    }

    @Override
    protected String defaultMessage() {
        return "Please enter your response";
    }
}
