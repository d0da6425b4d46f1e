/*
 * Drives a RADIUS authentication through the CIAM API: the first request opens a CIAM RADIUS
 * session for the user, and later requests on the same RadiusSession answer the challenge stored
 * on it. Each CIAM status becomes a RADIUS outcome. Accept, reject and cancelled advance the
 * session's state and finish, while a challenge is rendered by a strategy, split into pages kept
 * on the session, and its first page is sent. Paging commands are answered from those stored pages
 * without calling CIAM, and an ApiException from either path becomes a failed flow staged as CIAM
 * Authentication.
 */
package com.branonor.radius.state.flow;

import com.branonor.radius.api.CIAMAuthApiAccess;
import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.core.UDPRadiusProcessor;
import com.branonor.radius.state.AuthFlowBase;
import com.branonor.radius.state.flow.ciam.CiamChallengeContext;
import com.branonor.radius.state.flow.ciam.CiamChallengeStrategy;
import com.branonor.radius.state.flow.ciam.CiamChallengeStrategyFactory;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.secureauth.ciam.client.ApiException;
import org.secureauth.ciam.model.RadiusChallenge;
import org.secureauth.ciam.model.RadiusSessionResponse;
import org.secureauth.ciam.model.RadiusUser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CiamAuthFlow extends AuthFlowBase {

    private static final Logger logger = LoggerFactory.getLogger(CiamAuthFlow.class);

    public CiamAuthFlow(String name) {
        super(name);
    }

    /**
     * An access token is requested on every call, before any CIAM request. A stored response with
     * a session id marks a challenge already in progress, so the packet's input is treated as the
     * answer to it; otherwise a new CIAM session is created.
     */
    @Override
    public AuthenticationFlow onPasswordStateValidateUserAndPassword(RadiusSession session, Object proc) throws Exception {
        RadiusSessionResponse existingSessionResponse = session.getRadiusSessionResponse();
        CIAMAuthApiAccess ciamAuthApiAccess = (CIAMAuthApiAccess) session.getApiAccess();
        ciamAuthApiAccess.requestAccessToken();

        if (existingSessionResponse != null && existingSessionResponse.getSessionId() != null) {
            try {
                return submitChallengeResponse(session, proc);
            } catch (ApiException e) {
                logger.error("Error: {}, {}", e.getCode(), e.getMessage());
                logger.error("Failed requesting session to CIAM for user {}", session.getUser());

                return AuthenticationFlowFactory.getInstance().createFailedAuthFlowWithMessageAndStage(e.getMessage(), "CIAM Authentication");
            }
        } else {
            try {
                RadiusSessionResponse response = ciamAuthApiAccess.createRadiusSession(session.getUser(), session.getIp(), session.getProtocol());

                // When CIAM asks for the password and the packet already carries one, the response
                // is stored and the method calls itself. If that stored response has a session id,
                // the recursive call takes the first branch and submits the packet's password to
                // the prompt_password challenge without sending anything to the client first.
                if (isPasswordChallengeResponse(response)) {
                    UDPRadiusProcessor processor = (UDPRadiusProcessor) proc;
                    if (!processor.getRadiusPassword().isEmpty()) {
                        saveUserInfo(session, response);
                        session.setRadiusSessionResponse(response);

                        return onPasswordStateValidateUserAndPassword(session, proc);
                    }
                }

                // Any other response, including a password prompt when the packet's password is
                // empty, is handled by its status.
                saveUserInfo(session, response);
                return processCiamResponse(response, session, proc);
            } catch (ApiException e) {
                logger.error("Error: {}, {}", e.getCode(), e.getMessage());
                logger.error("Failed requesting session to CIAM for user {}", session.getUser());

                return AuthenticationFlowFactory.getInstance().createFailedAuthFlowWithMessageAndStage(e.getMessage(), "CIAM Authentication");
            }
        }
    }

    /**
     * Returns true only for status challenge with action prompt_password; a null response or
     * challenge gives false.
     */
    private Boolean isPasswordChallengeResponse(RadiusSessionResponse response) {
        return response != null
                && response.getChallenge() != null
                && Objects.equals(response.getStatus(), "challenge")
                && Objects.equals(response.getChallenge().getAction(), "prompt_password");
    }

    /**
     * Copies each field declared on the user's runtime class into a new map, keyed by field name,
     * and that map replaces the session's user info; inherited fields are not included. A response
     * without a user, or an IllegalAccessException, which is only logged, leaves the existing user
     * info as it was.
     */
    private void saveUserInfo(RadiusSession session, RadiusSessionResponse response) {
        if (response.getUser() == null) return;
        try {
            Map<String, Object> mappedUser = new HashMap<>();
            RadiusUser user = response.getUser();

            for (Field field : user.getClass().getDeclaredFields()) {
                field.setAccessible(true);
                mappedUser.put(field.getName(), field.get(user));
            }

            session.setUserInfo(mappedUser);
            logger.debug("Saved user properties for user {}", response.getUser().getIdentifier());
        } catch (IllegalAccessException e) {
            logger.info("Couldn't save user information from CIAM call for user {}", response.getUser().getIdentifier());
        }
    }

    /**
     * Handles the radius session response status.
     *
     * @param response The response.
     * @param session  The RadiusSession instance.
     * @return The flow resulting from the response status.
     */
    private AuthenticationFlow processCiamResponse(RadiusSessionResponse response, RadiusSession session, Object proc) throws Exception {
        // requireNonNull turns a missing status into a NullPointerException, and an unknown status
        // throws IllegalStateException; neither is an ApiException, so both escape the caller's
        // catch blocks.
        switch (Objects.requireNonNull(response.getStatus())) {
            case "accept":
                Map<String, Object> radiusAttributes = response.getRadiusAttributes();
                if (radiusAttributes != null && !radiusAttributes.isEmpty()) {
                    // Keys are lower-cased, as getOneUserProperty looks them up.
                    radiusAttributes.forEach((name, value) -> session.getUserInfo().put(name.toLowerCase(), value));
                }

                // The attributes are already in user info when the SUCCEEDED transition runs.
                RadiusSession.AuthStep.SUCCEEDED.toNextState(session, proc);

                return AuthenticationFlowFactory.getInstance().createFinishAuthFlow();
            case "reject":
                session.setRejectAsAuthStep();
                session.toNextState(response.getMessage());

                return AuthenticationFlowFactory.getInstance().createFinishAuthFlow();
            case "cancelled":
                session.setAuthStep(RadiusSession.AuthStep.ABORTED);
                session.invalidate();
                session.getAuthStep().toNextState(session, proc);

                return AuthenticationFlowFactory.getInstance().createFinishAuthFlow();
            case "challenge":
                return sendChallenge(response, session, proc);
            default:
                throw new IllegalStateException("Unexpected value in CIAM response status: " + response.getStatus());
        }
    }

    /**
     * Stores the challenge and sends its first page to the RADIUS client.
     *
     * @param response      The response from the API.
     * @param session       The radius session.
     * @return The finish authentication flow.
     * @throws Exception If the response lacks challenge information or sending fails.
     */
    private AuthenticationFlow sendChallenge(RadiusSessionResponse response, RadiusSession session, Object proc) throws Exception {
        // The next request relies on the stored session id to reach submitChallengeResponse, and
        // that method reads the challenge back from the session, so all three must be present.
        if (response.getChallenge() == null || response.getSessionId() == null || response.getStatus() == null) {
            throw new ApiException("Missing challenge information in CIAM response");
        }

        session.setRadiusSessionResponse(response);

        // The strategy renders the challenge text and splits it into pages, which replace any
        // pages kept from an earlier challenge; pages.get(0) needs at least one page.
        CiamChallengeStrategy challenge = challengeStrategyFor(session, proc);
        List<String> pages = challenge.paginate(challenge.renderMessage());
        session.setCiamChallengePages(pages);
        session.getRadiusResponseHandler().sendChallengeRadiusResponse(pages.get(0), session);

        return AuthenticationFlowFactory.getInstance().createFinishAuthFlow();
    }

    /**
     * Submit the challenge response to the API, or send the requested page on pagination input.
     *
     * @param session The RadiusSession instance for the current challenge.
     * @return The flow resulting from the submitted response, or the finish authentication flow.
     */
    private AuthenticationFlow submitChallengeResponse(RadiusSession session, Object proc) throws Exception {
        // A stored challenge without an action is raised as an ApiException, which the caller
        // turns into a failed flow.
        RadiusChallenge storedChallenge = session.getRadiusSessionResponse().getChallenge();
        if (storedChallenge == null || storedChallenge.getAction() == null) {
            throw new ApiException("Missing challenge action in stored challenge");
        }

        CiamChallengeStrategy challenge = challengeStrategyFor(session, proc);
        String userInput = ((UDPRadiusProcessor) proc).getRadiusPassword();
        // n, next, p or prev counts as navigation only when the strategy supports pagination and
        // more than one page is stored; with a single page, the same text is submitted to CIAM as
        // the answer.
        if (challenge.supportsPagination() && ChallengePaginator.isPaginationInput(userInput)
                && sendRequestedPage(session, userInput)) {
            return AuthenticationFlowFactory.getInstance().createFinishAuthFlow();
        }

        // An empty Optional finishes the flow with no status handling; a present response goes
        // through the same status switch, so one answer can lead to another challenge.
        Optional<RadiusSessionResponse> sessionResponse = challenge.submit();

        return sessionResponse.isPresent()
                ? processCiamResponse(sessionResponse.get(), session, proc)
                : AuthenticationFlowFactory.getInstance().createFinishAuthFlow();
    }

    private CiamChallengeStrategy challengeStrategyFor(RadiusSession session, Object proc) {
        return CiamChallengeStrategyFactory.getInstance().create(CiamChallengeContext.from(session, proc));
    }

    /**
     * Moves the stored page index and resends that page, clamping at both ends. With three pages
     * and index 2, n keeps index 2 and resends the last page; p at index 0 resends the first.
     * Returns false when no pages or only one are stored, leaving the input to be submitted.
     */
    private boolean sendRequestedPage(RadiusSession session, String userInput) throws Exception {
        List<String> pages = session.getCiamChallengePages();
        if (pages == null || pages.size() <= 1) {
            return false;
        }

        int currentPage = session.getCiamChallengeCurrentPage();
        if (("n".equalsIgnoreCase(userInput) || "next".equalsIgnoreCase(userInput))
                && currentPage < pages.size() - 1) {
            session.setCiamChallengeCurrentPage(currentPage + 1);
        } else if (("p".equalsIgnoreCase(userInput) || "prev".equalsIgnoreCase(userInput))
                && currentPage > 0) {
            session.setCiamChallengeCurrentPage(currentPage - 1);
        }

        session.getRadiusResponseHandler().sendChallengeRadiusResponse(
                pages.get(session.getCiamChallengeCurrentPage()),
                session
        );
        return true;
    }
}
