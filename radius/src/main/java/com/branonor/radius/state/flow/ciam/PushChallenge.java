package com.branonor.radius.state.flow.ciam;

import java.util.Optional;

import org.secureauth.ciam.model.RadiusSessionResponse;

/**
 * Strategy for {@code action=prompt_push}, {@code push} and {@code wait_push}. The user's
 * input is not submitted; this strategy calls {@code checkStatus} to poll whether the push
 * has been approved.
 */
public class PushChallenge extends CiamChallengeBase {

    public PushChallenge(CiamChallengeContext context) {
        super(context);
    }

    @Override
    public Optional<RadiusSessionResponse> submit() throws Exception {
        // The typed input is ignored; each frame re-polls status with the session id and state, so
        // the user can answer anything to check again.
        return Optional.of(context.api().checkStatus(context.sessionId(), context.state()));
    }

    @Override
    protected String defaultMessage() {
        return "Push notification sent. Please approve on your device";
    }
}
