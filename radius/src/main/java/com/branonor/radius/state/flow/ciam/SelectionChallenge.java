package com.branonor.radius.state.flow.ciam;

import com.branonor.radius.state.flow.ChallengePaginator;

import java.util.List;
import java.util.Optional;

import org.secureauth.ciam.client.ApiException;
import org.secureauth.ciam.model.RadiusSessionResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared base for the RADIUS {@code select_method} and {@code select_idp} challenges, which
 * both present the user with a numbered list rendered from the CIAM API.
 *
 * <p>Input parsing, the invalid-selection rejection path and the numbered-message rendering
 * live here once. Subclasses supply only what varies — the label and id sources — via the
 * template-method hooks.
 */
public abstract class SelectionChallenge extends CiamChallengeBase {

    /**
     * Each page holds six numbered entries, so a list of 13 options is split into 3 pages.
     */
    private static final int OPTIONS_PER_PAGE = 6;

    private static final Logger logger = LoggerFactory.getLogger(SelectionChallenge.class);

    protected SelectionChallenge(CiamChallengeContext context) {
        super(context);
    }

    /** @return the ordered display labels of the available options, or {@code null} if none */
    protected abstract List<String> optionLabels();

    /** @return the opaque API id of the option at the given zero-based index */
    protected abstract String optionIdAt(int index);

    /**
     * Submit the chosen option to the API.
     *
     * @param optionId the API id selected by the user
     * @return the next API response
     */
    protected abstract RadiusSessionResponse selectOption(String optionId) throws ApiException;

    /** @return plural label ("methods" / "idps") for the no-options error message */
    protected abstract String optionKind();

    @Override
    public Optional<RadiusSessionResponse> submit() throws Exception {
        String optionId;
        try {
            // Menu numbers start at 1 while lists start at 0, so input "1" picks index 0. Input
            // "0" or a negative number gives a negative index and is rejected along with
            // out-of-range numbers and non-numeric input.
            optionId = optionIdAt(Integer.parseInt(context.userInput()) - 1);
        } catch (IndexOutOfBoundsException | NumberFormatException invalidSelection) {
            // The reject is sent and the session advanced inside the strategy, so the empty
            // Optional tells the caller not to process any API response.
            rejectInvalidSelection();
            return Optional.empty();
        }
        return Optional.of(selectOption(optionId));
    }

    @Override
    protected String renderProvided(String message) throws ApiException {
        List<String> labels = optionLabels();
        if (labels == null || labels.isEmpty()) {
            // Raised only when the API supplied a message but no options; with no message,
            // defaultMessage is shown and this check is skipped.
            throw new ApiException("No matching " + optionKind()
                    + " found for this identifier: " + context.response().getUser().getIdentifier());
        }
        // For message "Choose" and labels [a, b] this yields "Choose:\n1. a\n2. b"; trim drops
        // only the trailing newline.
        StringBuilder rendered = new StringBuilder(message + ":\n");
        for (int position = 0; position < labels.size(); position++) {
            rendered.append(position + 1).append(". ").append(labels.get(position)).append("\n");
        }
        return rendered.toString().trim();
    }

    /**
     * Selection frames list every available option, so the message is paged by entry count
     * ({@link #OPTIONS_PER_PAGE} entries per page).
     */
    @Override
    public boolean supportsPagination() {
        return true;
    }

    @Override
    public List<String> paginate(String message) {
        return ChallengePaginator.buildPagesByEntryCount(message, OPTIONS_PER_PAGE);
    }

    private void rejectInvalidSelection() throws Exception {
        String message = "Invalid 2FA selection for user: " + context.session().getUser();
        // Order: reply to the authenticator first, then cancel the API session, then mark the
        // reject and advance the state. If cancelSession throws, the reject has already gone out
        // but the session state is not advanced.
        context.processor().sendAccessReject(message, context.session());
        logger.info(message);
        context.api().cancelSession(context.sessionId(), context.state());
        context.session().setRejectAsAuthStep();
        context.session().toNextState(message);
    }
}
