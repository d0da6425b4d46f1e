/*
 * Runs a RADIUS login against the CIAM API as a series of round trips. The first request creates a
 * remote session; later requests answer its pending challenge, and the stored
 * RadiusSessionResponse is the only link between packets. Every remote reply goes through
 * processCiamResponse, which accepts, rejects, cancels, or sends a RADIUS challenge and then
 * returns the finished flow. The RADIUS password field carries whatever the current challenge asks
 * for: a password, a code, or a menu number. API errors become a failed flow that sends the reject
 * in the finish step.
 */
package com.branonor.radius.state.flow;

import com.branonor.radius.api.CIAMAuthApiAccess;
import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.core.UDPRadiusProcessor;
import com.branonor.radius.state.AuthFlowBase;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.secureauth.ciam.client.ApiException;
import org.secureauth.ciam.model.RadiusAvailableIDP;
import org.secureauth.ciam.model.RadiusAvailableMethod;
import org.secureauth.ciam.model.RadiusChallenge;
import org.secureauth.ciam.model.RadiusSessionResponse;
import org.secureauth.ciam.model.RadiusUser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CiamAuthFlow extends AuthFlowBase {

    private static final Logger logger = LoggerFactory.getLogger(CiamAuthFlow.class);

    public CiamAuthFlow(final String name) {
        super(name);
    }

    @Override
    public AuthenticationFlow onPasswordStateValidateUserAndPassword(RadiusSession radiusSession,
                                                                     Object context) throws Exception {
        // Reuse the stored CIAM session to answer its pending challenge.
        RadiusSessionResponse existingSessionResponse = radiusSession.getRadiusSessionResponse();
        // A stored session id means an earlier packet received a challenge, so this packet's
        // password field is treated as the answer to it.
        if (existingSessionResponse != null && existingSessionResponse.getSessionId() != null) {
            try {
                // An ApiException from the submission, including those raised here for missing
                // challenge data, becomes a failed flow; other exceptions propagate.
                return submitChallengeResponse(radiusSession, context);
            } catch (ApiException e) {
                logger.error("Error: {}, {}", e.getCode(), e.getMessage());
                logger.error("Failed requesting session to CIAM for user {}", radiusSession.getUser());
                return AuthenticationFlowFactory.getInstance()
                        .createFailedAuthFlowWithMessageAndStage(e.getMessage(), "CIAM Authentication");
            }
        }
        // Otherwise, create a new CIAM session.
        CIAMAuthApiAccess ciamAuthApiAccess = (CIAMAuthApiAccess) radiusSession.getApiAccess();
        try {
            // Starts a remote session from the session's user, client IP and protocol. The API
            // access object must be a CIAMAuthApiAccess, or the cast fails.
            RadiusSessionResponse sessionResponse = ciamAuthApiAccess.createRadiusSession(
                    radiusSession.getUser(),
                    radiusSession.getIp(),
                    radiusSession.getProtocol());
            //Checks if the API expects the password before processing the next stage.
            //Then re-calls this method to process the password.
            if (isPasswordChallengeResponse(sessionResponse)
                    && !((UDPRadiusProcessor) context).getRadiusPassword().isEmpty()) {
                // Storing the response before recursing lets the recursive call take the
                // stored-session branch and submit the password at once, so a password-first login
                // needs no extra round trip. With an empty password, the challenge is sent to the
                // client instead.
                saveUserInfo(radiusSession, sessionResponse);
                radiusSession.setRadiusSessionResponse(sessionResponse);
                return onPasswordStateValidateUserAndPassword(radiusSession, context);
            }
            // User info is saved before the status is handled, so an accept can merge RADIUS
            // attributes on top of it.
            saveUserInfo(radiusSession, sessionResponse);
            return processCiamResponse(sessionResponse, radiusSession, context);
        } catch (ApiException e) {
            logger.error("Error: {}, {}", e.getCode(), e.getMessage());
            logger.error("Failed requesting session to CIAM for user {}", radiusSession.getUser());
            return AuthenticationFlowFactory.getInstance()
                    .createFailedAuthFlowWithMessageAndStage(e.getMessage(), "CIAM Authentication");
        }
    }

    /**
     * True only when the status is challenge and the action is prompt_password; a null response or
     * null challenge gives false.
     */
    private Boolean isPasswordChallengeResponse(RadiusSessionResponse sessionResponse) {
        return sessionResponse != null
                && sessionResponse.getChallenge() != null
                && Objects.equals(sessionResponse.getStatus(), "challenge")
                && Objects.equals(sessionResponse.getChallenge().getAction(), "prompt_password");
    }

    /**
     * Copies each declared field of the returned user model into a map keyed by field name. A
     * response without a user leaves the existing user info untouched.
     */
    private void saveUserInfo(RadiusSession radiusSession,
                              RadiusSessionResponse sessionResponse) {
        if (sessionResponse.getUser() == null) {
            return;
        }
        try {
            Map<String, Object> mappedUser = new HashMap<>();
            RadiusUser user = sessionResponse.getUser();
            // getDeclaredFields returns only the fields this class declares, not inherited ones;
            // setAccessible allows private fields to be read.
            for (Field f : user.getClass().getDeclaredFields()) {
                f.setAccessible(true);
                mappedUser.put(f.getName(), f.get(user));
            }
            radiusSession.setUserInfo(mappedUser);
            logger.debug("Saved user properties for user {}", sessionResponse.getUser().getIdentifier());
        } catch (IllegalAccessException e) {
            logger.info("Couldn't save user information from CIAM call for user {}", sessionResponse.getUser().getIdentifier());
        }
    }

    private AuthenticationFlow processCiamResponse(RadiusSessionResponse sessionResponse, RadiusSession radiusSession, Object context) throws Exception {
        // requireNonNull turns a missing status into a NullPointerException instead of reaching
        // the default branch.
        switch (Objects.requireNonNull(sessionResponse.getStatus())) {
            case "accept":
                Map<String, Object> sessionAttributes = sessionResponse.getRadiusAttributes();
                // Response attributes overwrite any user-model fields that have the same name.
                if (sessionAttributes != null && !sessionAttributes.isEmpty()) {
                    radiusSession.getUserInfo().putAll(sessionAttributes);
                }
                // Advances the session through the SUCCEEDED step before returning the finished
                // flow, whose callbacks do nothing.
                RadiusSession.AuthStep.SUCCEEDED.toNextState(radiusSession, context);

                return AuthenticationFlowFactory
                        .getInstance()
                        .createFinishAuthFlow();
            case "reject":
                radiusSession.setRejectAsAuthStep();
                radiusSession.toNextState(sessionResponse.getMessage());
                return AuthenticationFlowFactory.getInstance().createFinishAuthFlow();
            case "cancelled":
                // The step is set before invalidating and then read back to advance, so ABORTED
                // drives the transition.
                radiusSession.setAuthStep(RadiusSession.AuthStep.ABORTED);
                radiusSession.invalidate();
                radiusSession.getAuthStep().toNextState(radiusSession, context);
                return AuthenticationFlowFactory.getInstance().createFinishAuthFlow();
            case "challenge":
                // A missing challenge or session id raises an ApiException, which both callers
                // turn into a failed flow.
                if (sessionResponse.getChallenge() == null || sessionResponse.getSessionId() == null || sessionResponse.getStatus() == null) {
                    throw new ApiException("Missing challenge information in CIAM response");
                }
                // Stored so that the client's next packet is routed to submitChallengeResponse.
                radiusSession.setRadiusSessionResponse(sessionResponse);
                String challengeMessage = sessionResponse.getChallenge().getMessage();
                // A message from the server is expanded with menu or symbol details; without one,
                // a fixed prompt is chosen by action.
                if (challengeMessage != null && !challengeMessage.isEmpty()) {
                    challengeMessage = buildChallengeResponse(sessionResponse);
                } else {
                    challengeMessage = getDefaultChallengeMessage(sessionResponse.getChallenge().getAction());
                }
                radiusSession.getRadiusResponseHandler().sendChallengeRadiusResponse(challengeMessage, radiusSession);
                // The challenge has already been sent, so the finished flow stops later steps from
                // replying again.
                return AuthenticationFlowFactory.getInstance().createFinishAuthFlow();
            default:
                throw new IllegalStateException("Unexpected value in CIAM response status: " + sessionResponse.getStatus());
        }
    }

    private AuthenticationFlow submitChallengeResponse(RadiusSession session, Object context) throws Exception {
        RadiusSessionResponse sessionResponse = session.getRadiusSessionResponse();
        RadiusChallenge challenge = sessionResponse.getChallenge();
        if (challenge == null || challenge.getAction() == null) {
            throw new ApiException("Missing challenge action in stored challenge");
        }

        // The session id and the state from the stored response accompany every submission.
        String challengeAction = challenge.getAction();
        String sessionId = sessionResponse.getSessionId();
        String state = sessionResponse.getState();
        String passwordField = ((UDPRadiusProcessor) context).getRadiusPassword();
        CIAMAuthApiAccess ciamAuthApiAccess = (CIAMAuthApiAccess) session.getApiAccess();
        RadiusSessionResponse responseFromUser;
        switch (challengeAction) {
            case "password":
            case "prompt_password":
                responseFromUser = ciamAuthApiAccess.submitRadiusPassword(sessionId, state, passwordField);
                break;
            case "totp":
            case "prompt_totp":
                responseFromUser = ciamAuthApiAccess.submitRadiusTOTP(sessionId, state, passwordField);
                break;
            case "email_otp":
            case "sms_otp":
            case "voice_otp":
            case "prompt_otp":
                responseFromUser = ciamAuthApiAccess.submitRadiusOTP(sessionId, state, passwordField);
                break;
            //nothing is submitted for these, only the session status is checked.
            case "push":
            case "wait_symbol":
            case "wait_push":
            case "symbol":
            case "prompt_push":
                responseFromUser = ciamAuthApiAccess.checkStatus(sessionId, state);
                break;
            case "select_idp":
            case "select_method":
                String id;
                try {
                    // The reply is a menu number counted from 1; for example, "2" picks index 1 of
                    // the offered methods or identity providers.
                    id = getSelectionId(challengeAction, passwordField, session);
                } catch (IndexOutOfBoundsException | NumberFormatException | IllegalStateException e) {
                    String message = "Invalid 2FA selection for user: " + session.getUser();
                    ((UDPRadiusProcessor) context).sendAccessReject(message, session);
                    logger.info(message);
                    ciamAuthApiAccess.cancelSession(sessionId, state);
                    session.setRejectAsAuthStep();
                    session.toNextState(message);
                    return AuthenticationFlowFactory.getInstance().createFinishAuthFlow();
                }
                // Only select_method and select_idp reach this point, so anything other than
                // select_method is an identity provider choice.
                responseFromUser = challengeAction.equals("select_method") ?
                        ciamAuthApiAccess.selectMethod(sessionId, state, id) :
                        ciamAuthApiAccess.selectIdp(sessionId, state, id);
                break;
            default:
                throw new IllegalStateException("Unsupported CIAM challenge type: " + challengeAction);
        }
        // The reply to the submission is handled like a new response, so it may accept, reject or
        // pose the next challenge.
        return processCiamResponse(responseFromUser, session, context);
    }

    private String getSelectionId(String selectorType, String input, RadiusSession session) throws Exception {
        // Input "1" gives index 0; input "0" gives -1, which List.get rejects with
        // IndexOutOfBoundsException.
        int selection = Integer.parseInt(input) - 1;
        // This check ignores case, unlike the exact-match switch in the caller.
        if (selectorType.equalsIgnoreCase("select_method")) {
            return session.getRadiusSessionResponse().getChallenge().getAvailableMethods().get(selection).getId();
        } else if (selectorType.equalsIgnoreCase("select_idp")) {
            return session.getRadiusSessionResponse().getChallenge().getAvailableIdps().get(selection).getId();
        } else {
            throw new IllegalStateException(String.format("This selector %s isn't currently supported", selectorType));
        }

    }

    private String getDefaultChallengeMessage(String challengeType) {
        // A null action gets the generic prompt, since a switch on a null string would throw.
        if (challengeType == null) {
            return "Please enter your response";
        }

        switch (challengeType) {
            case "prompt_password":
                return "Please enter your password";
            case "prompt_totp":
                return "Please enter your TOTP code";
            case "prompt_otp":
                return "Please enter your OTP";
            case "prompt_push":
                return "Push notification sent. Please approve on your device";
            case "select_method":
                return "Please select an authentication method";
            case "select_idp":
                return "Please select an identity provider";
            default:
                return "Please enter your response";
        }
    }

    private String buildChallengeResponse(RadiusSessionResponse sessionResponse) throws ApiException {
        // The assert runs only when assertions are enabled; processCiamResponse has already
        // rejected a null challenge.
        assert sessionResponse.getChallenge() != null;

        String message = sessionResponse.getChallenge().getMessage();
        // The builder starts with the message plus a colon and a newline; only the menu cases use
        // it.
        StringBuilder sb = new StringBuilder(message + ":\n");
        switch (sessionResponse.getChallenge().getAction()) {
            case "prompt_password":
            case "prompt_totp":
            case "prompt_otp":
            case "prompt_push":
            case "wait_push":
                return message;
            case "wait_symbol":
                // Appends the challenge symbol; for example, message "Confirm" and symbol 42 give
                // "Confirm: 42".
                return message + ": " + sessionResponse.getChallenge().getSymbol();
            case "select_method":
                List<RadiusAvailableMethod> methods = sessionResponse.getChallenge().getAvailableMethods();
                if (methods != null && !methods.isEmpty()) {
                    for (int i = 0; i < methods.size(); i++) {
                        RadiusAvailableMethod method = methods.get(i);
                        // Numbers entries from 1 to match getSelectionId, for example "Choose:\n1.
                        // totp: Phone"; trim removes the final newline.
                        sb.append(i + 1).append(".")
                                .append(" ").append(method.getType())
                                .append(": ").append(method.getLabel())
                                .append("\n");
                    }
                    return sb.toString().trim();
                } else {
                    // An empty or missing menu raises an ApiException, which ends the login with a
                    // failed flow.
                    throw new ApiException("No matching methods found for this identifier: " + sessionResponse.getUser().getIdentifier());
                }
            case "select_idp":
                List<RadiusAvailableIDP> idps = sessionResponse.getChallenge().getAvailableIdps();
                if (idps != null && !idps.isEmpty()) {
                    for (int i = 0; i < idps.size(); i++) {
                        sb.append(i + 1).append(".")
                                .append(" ").append(idps.get(i).getName())
                                .append("\n");
                    }
                    return sb.toString().trim();
                } else {
                    throw new ApiException("No matching idps found for this identifier: " + sessionResponse.getUser().getIdentifier());
                }
            default:
                // Other actions, including push and symbol, show the server message unchanged.
                return message;
        }
    }
}
