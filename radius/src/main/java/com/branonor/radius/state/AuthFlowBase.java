/*
 * Default authentication flow, built as a chain of stage methods that each return the flow to run
 * the next stage: itself to continue, or a failed, finish, password-reset or other flow that takes
 * over. The password stages check the protocol, challenge for a missing password, query adaptive
 * auth (possibly switching realm or flow), verify user and password, fetch second factors, and
 * finally prompt for or auto-select a factor. Results are kept in the session and in the public
 * queryAdaptive and currentStage fields. The class also supplies hooks for TOTP validation,
 * biometric outcomes and restarting a session while a push is pending.
 */
package com.branonor.radius.state;

import com.branonor.radius.api.FactorInfo;
import com.branonor.radius.api.FactorsResponse;
import com.branonor.radius.api.PasswordExpiredException;
import com.branonor.radius.core.Application;
import com.branonor.radius.core.AuthFlow;
import com.branonor.radius.core.OATHConfiguration;
import com.branonor.radius.core.RadiusResponseHandler;
import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.core.RadiusState;
import com.branonor.radius.core.ServerConfig;
import com.branonor.radius.core.SessionManager;
import com.branonor.radius.core.SyncProxySendPAPRadiusResponseHandler;
import com.branonor.radius.core.UDPRadiusProcessor;
import com.branonor.radius.core.UDPRequestEntry;
import com.branonor.radius.server.protocols.UnsupportedProtocolException;
import com.branonor.radius.state.flow.AuthenticationFlow;
import com.branonor.radius.state.flow.AuthenticationFlowFactory;
import com.branonor.radius.state.flow.PasswordResetAuthFlow;
import com.branonor.radius.state.flow.PasswordStateStage;
import com.branonor.radius.state.flow.QueryAdaptive;
import com.branonor.radius.state.flow.SecondFactorsChallengeFactory;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.secureauth.sarestapi.data.PreferredMFA;
import org.secureauth.sarestapi.data.Response.AdaptiveAuthResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.MultiValueMap;

public class AuthFlowBase implements AuthenticationFlow {

    private static final Logger logger = LoggerFactory.getLogger(AuthFlowBase.class);

    /**
     * Outcome of the last adaptive-auth query. It holds a null status when no IP attribute was
     * present or when the API gave no response or status.
     */
    public QueryAdaptive queryAdaptive = new QueryAdaptive("");

    /**
     * Replaced with a verification stage once user and password pass.
     */
    public PasswordStateStage currentStage = new PasswordStateStage("");

    /**
     * Compared case-insensitively with the session's AuthFlow name to detect that a redirect
     * swapped the flow; toString also returns it.
     */
    private String name;

    /**
     * Stage label attached to failed flows produced by TOTP/HOTP passcode validation.
     */
    protected static final String TOTP_AUTH_STAGE_NAME = "TOTP/HOTP auth";

    public AuthFlowBase(String name) {
        this.name = name;
    }

    @Override
    public final AuthenticationFlow onPasswordStateValidateProtocol(RadiusSession session) {
        try {
            session.validateProtocolForAuthFlow(this);
        } catch (UnsupportedProtocolException exc) {
            return AuthenticationFlowFactory.getInstance()
                    .createFailedAuthFlowWithMessageAndStage(exc.getMessage(), "Validate protocol by flow availability");
        }

        return this;
    }

    @Override
    public AuthenticationFlow onPasswordStateValidateUserManagement(RadiusSession session, Object proc) throws Exception {

        if (isPermissionDeniedOrError(session)) {
            logger.error("IdP API cannot connect to the User properties. Check the API realm in \"API Permissions\" to ensure that \"User Management\" is enabled.");
        }

        return this;
    }

    private boolean isPermissionDeniedOrError(RadiusSession session) {
        // A missing status property counts as empty and so is not treated as an error.
        String status = getOneUserPropertyOrDefault(session.getOneUserProperty("status"), "");
        return ("failed".equals(status) || "server_error".equals(status));
    }

    private boolean isUserNotFound(RadiusSession session) {
        String status = getOneUserPropertyOrDefault(session.getOneUserProperty("message"), "");
        return ("User Id was not found.".equals(status));
    }

    private String getOneUserPropertyOrDefault(String original, String replace) {
        return Optional.ofNullable(original).orElse(replace);
    }

    @Override
    public AuthenticationFlow onPasswordStateSendChallengeIfPasswordIsEmptyAndIsRequired(RadiusSession session, Object proc) throws Exception {
        return session.sendAccessChallengeIfPasswordIsRequired(proc, this);
    }

    @Override
    public AuthenticationFlow onPasswordStatePerformQueryAdaptive(RadiusSession session, Object radiusProcessor) throws Exception {
        AdaptiveAuthResponse aaResponse;
        String aaStatus = null;

        if (session.getIpRadiusAttribute() != null) {
            aaResponse = session.getApiAccess().queryAdaptiveAuth(session.getUser(), session.getEndUserIp());

            if (aaResponse == null || aaResponse.getStatus() == null) {
                logger.info("Adaptive Auth results in status: " + aaStatus + " for user " + session.getUser() + ".");
                queryAdaptive = new QueryAdaptive(null);
                return this;
            } else
                aaStatus = aaResponse.getStatus();

            // Both invalid and hardstop run the FAILED step immediately and return a finish flow
            // in place of this one.
            if ("invalid".equalsIgnoreCase(aaStatus)) {
                logger.info("Adaptive Auth API call failed. Rejecting user: " + session.getUser() + ". Please IdP log for more info.");
                RadiusSession.AuthStep.FAILED.toNextState(session, radiusProcessor);
                return AuthenticationFlowFactory.getInstance().createFinishAuthFlow();
            } else if ("hardstop".equalsIgnoreCase(aaStatus)) {
                logger.info("Adaptive Auth results in HardStop for user " + session.getUser());
                RadiusSession.AuthStep.FAILED.toNextState(session, radiusProcessor);
                return AuthenticationFlowFactory.getInstance().createFinishAuthFlow();
            } else if (aaStatus.toLowerCase().endsWith("redirect")) {
                // The realm is the text after the last '/' of the redirect URL; for "x/y/realm7"
                // that is "realm7".
                String redirectRealm = getRealmRedirect(aaResponse.getRedirect_url());
                if (redirectRealm.isEmpty()) {
                    logger.info("Adaptive Auth redirect failed. Redirection realm hasn't been configured.");
                    RadiusSession.AuthStep.FAILED.toNextState(session, radiusProcessor);
                    return AuthenticationFlowFactory.getInstance().createFinishAuthFlow();
                }
                else if (isAuthFlowRedirect(redirectRealm, session)){
                    return this;
                }
                else {
                    // Redirect to another realm: swap it and query adaptive auth again
                    logger.info("Adaptive Auth results in status: Redirect to " + redirectRealm + " for user " + session.getUser() + ".");
                    aaStatus = "redirect";
                    session.getApiAccess().swapRealm(redirectRealm);
                    // The new realm's answer decides: its flow is returned and it sets queryAdaptive.
                    return onPasswordStatePerformQueryAdaptive(session, radiusProcessor);
                }

            } else {
                logger.info("Adaptive Auth results in status: " + aaStatus + " for user " + session.getUser() + ".");
            }
        }

        // Reached for any other status, or with a null status when no IP attribute was present.
        queryAdaptive = new QueryAdaptive(aaStatus);
        return this;
    }

    private String getRealmRedirect(String redirectUrl) {
        String[] split = redirectUrl.split("/");
        return split[split.length - 1];
    }

    /**
     * Matches the realm case-insensitively against the enum names in REDIRECT_FLOWS, and returns
     * null when none matches.
     */
    private AuthFlow getAuthFlowOnRedirect(String redirectRealm) {
        for (AuthFlow flow: AuthFlow.REDIRECT_FLOWS) {
            if (redirectRealm.equalsIgnoreCase(flow.name())) {
                return flow;
            }
        }

        return null;
    }

    /**
     * Returns true only after storing the matched flow in the session.
     */
    private boolean isAuthFlowRedirect(String redirectRealm, RadiusSession session) {
        AuthFlow redirectionAuthFlow = getAuthFlowOnRedirect(redirectRealm);

        if (redirectionAuthFlow == null) {
            return false;
        }
        else {
            logger.info("Adaptive Auth results in status: Redirect auth flow to " + redirectionAuthFlow.getName() + " for user " + session.getUser() + ".");
            session.setAuthFlow(redirectionAuthFlow);
            return true;
        }

    }

    /**
     * True once the session's flow no longer matches this flow's name, for example after a
     * redirect set a different flow.
     */
    protected boolean authFlowSwapped(RadiusSession session) {
        return !name.equalsIgnoreCase(session.getAuthFlow().name());
    }

    /**
     * Builds the flow now named in the session, hands the user-and-password stage to it, and
     * returns what that stage returns.
     */
    protected AuthenticationFlow runSwappedWorkflow(RadiusSession session, Object proc) throws Exception {
        AuthenticationFlowFactory factory = AuthenticationFlowFactory.getInstance();
        return factory.create(session.getAuthFlow()).onPasswordStateValidateUserAndPassword(session, proc);
    }

    @Override
    public AuthenticationFlow onPasswordStateValidateUserAndPassword(RadiusSession session, Object proc) throws Exception {
        try {
            session.validateUserAndPassword((UDPRadiusProcessor) proc);
        } catch (PasswordExpiredException passwordExpiredException) {
            return new PasswordResetAuthFlow();
        } catch (Exception exc) {
            return AuthenticationFlowFactory.getInstance()
                    .createFailedAuthFlowWithMessageAndStage(exc.getMessage(), "User/Password or Shared Secret verification");
        }

        currentStage = new PasswordStateStage(null, "User/Password verification");
        return this;
    }

    @Override
    public AuthenticationFlow onPasswordStateGetAndValidateSecondFactors(RadiusSession session, Object proc) throws Exception {
        if (session.getSecondFactorsChallenge() == null) {
            FactorsResponse factorsResponse;
            try {
                factorsResponse = session.getApiAccess().getSecondFactors(session.getUser());
            } catch (PasswordExpiredException passwordExpiredException) {
                // The IdP tells of an expired password on the factors query: same reset flow as above.
                return new PasswordResetAuthFlow();
            }
            // A "CA allow" status ends authentication here as a success. The returned finish flow
            // has a different class from this one, so the check below returns it.
            AuthenticationFlow nextFlow = onPasswordStateGrantAccessIfCAAllowApply(session, proc, factorsResponse);

            if (!currentFlowIsStillValid(nextFlow)) return nextFlow;

            // The challenge is stored before the status checks below. It is built from the factors
            // kept by addFactorsFilter and from the configured OATH screen strategy, so a failing
            // status still leaves it in the session.
            session.setSecondFactorsChallenge(new SecondFactorsChallengeFactory().create(
                    factorsResponse.getFactors().stream().filter(addFactorsFilter()).collect(Collectors.toList()),
                    OATHConfiguration.createFromServerConfig().getValidationFor2FScreenStrategy(),
                    this));

            session.setPreferredMFA(factorsResponse.getPreferredMFA());
            session.setOathFactors(session.getSecondFactorsChallenge().oathFactors());

            // "invalid" fails with the API message. Any status other than "CA allow" or "found"
            // (ignoring case) fails as having no second factor.
            if ("invalid".equalsIgnoreCase(factorsResponse.getStatus())) {
                return AuthenticationFlowFactory.getInstance()
                        .createFailedAuthFlowWithMessageAndStage(factorsResponse.getMessage(), "Second factors query");
            } else {
                String factorsStatus = factorsResponse.getStatus();
                if (!"CA allow".equalsIgnoreCase(factorsStatus) && !"found".equalsIgnoreCase(factorsStatus)) {
                    return AuthenticationFlowFactory.getInstance()
                            .createFailedAuthFlowWithMessageAndStage(RadiusState.NO_SECOND_FACTOR + " -- " + factorsResponse.getMessage(), "Second factors selection");
                }
            }
        } else
            return this;

        return this;
    }

    /**
     * Keeps every factor; subclasses can override it to narrow the factors offered.
     */
    protected Predicate<? super FactorInfo> addFactorsFilter() {
        return factorInfo -> true;
    }

    /**
     * Uses an exact-case match, unlike the case-insensitive status checks in the caller.
     */
    protected AuthenticationFlow onPasswordStateGrantAccessIfCAAllowApply(RadiusSession session,
                                                                          Object proc,
                                                                          FactorsResponse factorsResponse) throws Exception {
        if ("CA allow".equals(factorsResponse.getStatus())) {
            logger.info(factorsResponse.getMessage());
            RadiusSession.AuthStep.SUCCEEDED.toNextState(session, proc);
            return AuthenticationFlowFactory.getInstance().createFinishAuthFlow();
        }
        return this;
    }

    /**
     * Compares classes, so a returned flow of a different class means another flow has taken over.
     */
    protected boolean currentFlowIsStillValid(AuthenticationFlow authenticationFlow) {
        return this.getClass().equals(authenticationFlow.getClass());
    }


    @Override
    public void onPasswordStateFinish(RadiusSession session, Object proc) throws Exception {
        MultiValueMap<String, FactorInfo> authTypes = session.getSecondFactorsChallenge().authTypes();
        List<String> typesArray = session.getSecondFactorsChallenge().typesArray();
        UDPRadiusProcessor udpRadiusProcessor = (UDPRadiusProcessor) proc;

        if (authTypes.size() < 1) {
            logger.info("No second factor available for user " + session.getUser() + ". Rejecting access.");
            RadiusSession.AuthStep.FAILED.toNextState(session, proc);
            return;
        } else if (authTypes.size() == 1 && ServerConfig.getInstance().getAutoSubmitIfSingleFactorAvailableSetting()) {
            // Only one factor available: select it automatically
            udpRadiusProcessor.setRadiusPassword("1");
            session.setAuthTypes(authTypes);
            // "oath" is appended to the challenge's type-name list before it is stored in the
            // session.
            typesArray.add("oath");
            session.setAuthTypeNames(typesArray);
            RadiusSession.AuthStep.SELECT_TYPE.toNextState(session, proc);
            return;
        }

        // The preferred MFA takes priority over the last used factor. If it cannot be matched, it
        // is dropped and the user is shown the full menu.
        if (session.isPreferredMFAEnabled()) {
            if (goToSelectTypeStateUsingPreferredMFA(session, proc))
                return;
            session.setPreferredMFA(null);
        } else {
            if (session.getUseLast2FA()) {
                if (goToSelectTypeStateUsingSelectedFactorType(session, proc))
                    return;
                session.clearLast2FA();
            }
        }

        // The step is set before the menu is sent, so the user's numbered reply is handled by type
        // selection.
        session.setAuthStep(RadiusSession.AuthStep.SELECT_TYPE);
        session.setAuthTypes(authTypes);
        session.setAuthTypeNames(typesArray);
        session.getRadiusResponseHandler().sendChallengeRadiusResponse(session.getSecondFactorsChallenge().printChallengeMessage(), session);
    }

    @Override
    public void onSelectBiometricStateSuccess(RadiusSession session, Object ctx) throws Exception {
        session.setAuthStep(RadiusSession.AuthStep.SUCCEEDED);
        session.toNextState(ctx);
    }

    @Override
    public void onSelectBiometricStateFailed(RadiusSession session, Object ctx) throws Exception {
        session.toFailedStep();
        session.getAuthStep().toNextState(session, ctx);
    }

    @Override
    public AuthenticationFlow onTOTPStateValidate(RadiusSession session, Object ctx) throws Exception {
        UDPRadiusProcessor proc = (UDPRadiusProcessor) ctx;
        String value = proc.getRadiusPassword();
        try {
            TotpState.validateOathPasscode(session, value);
        } catch (Exception exc) {
            return AuthenticationFlowFactory.getInstance()
                    .createFailedAuthFlowWithMessageStageAndToken(exc.getMessage(), TOTP_AUTH_STAGE_NAME, value);
        }
        return this;
    }

    @Override
    public void onTOTPStateFinish(RadiusSession session, Object ctx) throws Exception {
        OtpState.otpSuccess(session, (UDPRadiusProcessor) ctx);
    }

    /**
     * Acts as if the user had typed the menu number: the last used type's 1-based position (index
     * 2 becomes "3") is set as the password and SELECT_TYPE runs. Returns false and changes
     * nothing when that type is not offered.
     */
    protected boolean goToSelectTypeStateUsingSelectedFactorType(RadiusSession session, Object proc) throws Exception {
        MultiValueMap<String, FactorInfo> authTypes = session.getSecondFactorsChallenge().authTypes();
        List<String> typesArray = session.getSecondFactorsChallenge().typesArray();
        int selectedFactorTypeNumber;

        if ((selectedFactorTypeNumber = typesArray.indexOf(session.getSelectedFactorType())) != -1) {
            ((UDPRadiusProcessor) proc).setRadiusPassword(String.valueOf(selectedFactorTypeNumber + 1));
            session.setAuthTypes(authTypes);
            session.setAuthTypeNames(typesArray);
            RadiusSession.AuthStep.SELECT_TYPE.toNextState(session, proc);
        }

        return selectedFactorTypeNumber != -1;
    }

    /**
     * Works like the method above but for the preferred MFA. A preferred MFA must be present,
     * because the Optional is read with get().
     */
    protected boolean goToSelectTypeStateUsingPreferredMFA(RadiusSession session, Object proc) throws Exception {
        PreferredMFA pMFA = session.getOptionalPreferredMFA().get();
        // For a biometric push, the biometric type is looked up in the menu names instead of the
        // type itself.
        String type = "push_accept_biometric".equalsIgnoreCase(pMFA.getType())
                ? pMFA.getBiometricType()
                : pMFA.getType();

        MultiValueMap<String, FactorInfo> authTypes = session.getSecondFactorsChallenge().authTypes();
        List<String> typesArray = session.getSecondFactorsChallenge().typesArray();
        int selectedFactorTypeNumber;

        if ((selectedFactorTypeNumber = typesArray.indexOf(type)) != -1) {
            ((UDPRadiusProcessor) proc).setRadiusPassword(String.valueOf(selectedFactorTypeNumber + 1));
            session.setAuthTypes(authTypes);
            session.setAuthTypeNames(typesArray);
            RadiusSession.AuthStep.SELECT_TYPE.toNextState(session, proc);
        }

        return selectedFactorTypeNumber != -1;
    }

    @Override
    public RadiusResponseHandler obtainProxyResponseHandlerForUnknownVendor() {
        return new SyncProxySendPAPRadiusResponseHandler();
    }

    @Override
    public RadiusSession onWaitingAcceptStateRestartSession(RadiusSession radiusSession,
                                                            UDPRadiusProcessor udpRadiusProcessor,
                                                            UDPRequestEntry udpRequestEntry) throws Exception {
        if (!shouldOfferDiscardTheCurrentPushAuthenticationRequest(radiusSession)) return radiusSession;

        Application.auditLog("Retry detected while waiting for P2A response: " +
                radiusSession.getUser() + "; " + radiusSession.getAdditionalLogInfo());
        RadiusSession newRadiusSession = SessionManager.createNewRadiusSessionBasedIn(radiusSession);
        udpRequestEntry.getAttributesContainer().getRadiusPacket().addAuthenticationProtocolTo(newRadiusSession);
        newRadiusSession.setProxyUDPRequestIfApply(udpRequestEntry);
        newRadiusSession.setAuthStep(RadiusSession.AuthStep.ASK_FOR_STILL_WAITING_P2A_OR_RESTART_AUTH_FLOW);
        return newRadiusSession;
    }

    private boolean shouldOfferDiscardTheCurrentPushAuthenticationRequest(RadiusSession radiusSession) {
        return ServerConfig.getInstance().offerDiscardTheCurrentPushAuthenticationRequest() &&
                !radiusSession.isEapRequestType();

    }


    @Override
    public String toString() {
        return name;
    }
}
