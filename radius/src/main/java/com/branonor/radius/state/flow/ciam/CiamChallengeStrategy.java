package com.branonor.radius.state.flow.ciam;

import com.branonor.radius.state.flow.ChallengePaginator;

import java.util.List;
import java.util.Optional;

import org.secureauth.ciam.client.ApiException;
import org.secureauth.ciam.model.RadiusSessionResponse;

/**
 * SPI implemented by every per-{@code action} challenge handler in {@code state.flow.ciam}.
 *
 * <p>Strategies are obtained from {@link CiamChallengeStrategyFactory}, which builds one with
 * a typed {@link CiamChallengeContext} based on the challenge's {@code action}.
 * Implementations submit the user's response to the CIAM API and decide the rendered message.
 *
 * <p>Shared plumbing (the {@code renderMessage()} fallback rule) lives in
 * {@link CiamChallengeBase}; per-strategy variations are expressed through its template
 * hooks.
 */
public interface CiamChallengeStrategy {

    /**
     * Submit the user's response for this challenge to the CIAM API.
     *
     * <p>Returns an {@link Optional} to signal outcomes that have already been resolved
     * inside the strategy (e.g. a rejection sent back to the authenticator) and should
     * not propagate to the next state.
     *
     * @return the next API response, or {@link Optional#empty()} when the strategy
     * already produced a final authenticator reply
     * @throws Exception on any underlying API or transport failure
     */
    Optional<RadiusSessionResponse> submit() throws Exception;

    /**
     * Build the message to display for this frame.
     *
     * @return the user-facing message for this challenge frame
     */
    String renderMessage() throws ApiException;

    /**
     * Whether the rendered {@link #renderMessage() message} should be split into several
     * pages via {@link #paginate(String)}.
     *
     * <p>Override to {@code true} in any strategy whose message enumerates choices from the
     * API (e.g. IDP / method selection lists).
     *
     * @return {@code true} to paginate the rendered message; {@code false} (default) to send
     * it as a single page
     */
    default boolean supportsPagination() {
        // Kept false by default so single-prompt strategies send their message as one page; only
        // SelectionChallenge turns it on.
        return false;
    }

    /**
     * Break an already-{@link #renderMessage() rendered} message into the pages to send.
     *
     * <p>The default delegates to
     * {@link com.branonor.radius.state.flow.ChallengePaginator#buildPages(String)}.
     *
     * @param message non-empty, rendered message to split into pages
     * @return the pages, in display order
     */
    default List<String> paginate(String message) {
        // Only called when supportsPagination() is true; overriding this without turning that on
        // has no effect.
        return ChallengePaginator.buildPages(message);
    }
}
