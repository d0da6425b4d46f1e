package com.branonor.radius.state.flow.ciam;

import com.branonor.radius.api.CIAMAuthApiAccess;
import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.core.UDPRadiusProcessor;

import org.secureauth.ciam.model.RadiusChallenge;
import org.secureauth.ciam.model.RadiusSessionResponse;

/**
 * Per-frame, typed context handed to every {@link CiamChallengeStrategy}. The
 * {@link UDPRadiusProcessor} and API are exposed as typed accessors, so method calls like
 * {@code processor().sendAccessReject(...)} compile without any cast.
 *
 * <p>Response, challenge and state accessors read through the session, so they always
 * observe the session's current {@link RadiusSessionResponse}. Obtained through the
 * factory {@link #from}.
 */
public class CiamChallengeContext {

    private final RadiusSession session;
    private final UDPRadiusProcessor processor;

    private CiamChallengeContext(RadiusSession session, UDPRadiusProcessor processor) {
        this.session = session;
        this.processor = processor;
    }

    /**
     * @param session   the current authentication session
     * @param processor the RADIUS processor, exposed as a typed {@link UDPRadiusProcessor}
     * @return a fresh context for the current frame
     */
    public static CiamChallengeContext from(RadiusSession session, Object processor) {
        // The processor arrives as Object and is cast once here, so a non-UDPRadiusProcessor
        // argument fails with ClassCastException at construction rather than at each later call.
        return new CiamChallengeContext(session, (UDPRadiusProcessor) processor);
    }

    /** The current authentication session. */
    public RadiusSession session() {
        return session;
    }

    /** The RADIUS processor, typed. */
    public UDPRadiusProcessor processor() {
        return processor;
    }

    /** The CIAM API client used to submit the user's response. */
    public CIAMAuthApiAccess api() {
        // Cast on every call; the session's API access must be a CIAMAuthApiAccess for any
        // strategy that submits.
        return (CIAMAuthApiAccess) session.getApiAccess();
    }

    /** The raw API response for the current frame. */
    public RadiusSessionResponse response() {
        // Read through the session each time rather than cached, so after the session's response
        // changes, challenge(), action(), sessionId() and state() all reflect the new one.
        return session.getRadiusSessionResponse();
    }

    /** The challenge attached to the current frame. */
    public RadiusChallenge challenge() {
        // Chained accessors assume a response with a challenge; a null response or challenge fails
        // with NullPointerException in challenge(), action() and renderMessage().
        return response().getChallenge();
    }

    /** The challenge {@code action} that selected the strategy. */
    public String action() {
        return challenge().getAction();
    }

    /** The API session id. */
    public String sessionId() {
        return response().getSessionId();
    }

    /** The opaque state returned by the API. */
    public String state() {
        return response().getState();
    }

    /** The user's response for this frame, as collected by the RADIUS processor. */
    public String userInput() {
        // The RADIUS password attribute carries whatever the user typed for this frame, whether a
        // password, a code or a numeric menu choice.
        return processor.getRadiusPassword();
    }
}
