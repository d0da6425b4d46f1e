package com.branonor.radius.state.flow.ciam;

import org.apache.commons.lang3.StringUtils;
import org.secureauth.ciam.client.ApiException;

/**
 * Shared plumbing for {@link CiamChallengeStrategy} implementations. Holds the typed
 * context and provides a single fallback rule: if the API returned a message it is passed
 * to {@link #renderProvided(String)}, otherwise a per-strategy default is used. Subclasses
 * may override {@link #renderProvided(String)} (see {@link SymbolChallenge}, which appends
 * the symbol to the API-provided message).
 */
public abstract class CiamChallengeBase implements CiamChallengeStrategy {

    /** The per-frame context this strategy operates on. */
    protected final CiamChallengeContext context;

    /**
     * @param context typed context for the current RADIUS frame
     */
    protected CiamChallengeBase(CiamChallengeContext context) {
        this.context = context;
    }

    @Override
    public String renderMessage() throws ApiException {
        String message = context.challenge().getMessage();
        // StringUtils.isEmpty treats null and "" alike, so a missing or blank API message falls
        // back to the per-strategy default; a whitespace-only message is not empty and goes to
        // renderProvided unchanged.
        return StringUtils.isEmpty(message) ? defaultMessage() : renderProvided(message);
    }

    /** Per-strategy default shown to the user when the API did not provide a message. */
    protected abstract String defaultMessage();

    /**
     * Hook called when the API did provide a message. Default: return the message verbatim.
     *
     * @param message non-empty message from the API
     * @return the rendered message (defaults to {@code message})
     */
    protected String renderProvided(String message) throws ApiException {
        // Subclasses that override this may throw ApiException, as SelectionChallenge does when no
        // options are listed.
        return message;
    }
}
