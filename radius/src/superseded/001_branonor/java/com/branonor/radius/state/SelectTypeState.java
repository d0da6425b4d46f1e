/*
 * Handles the user's reply to the list of second-factor types. toNextState gets a factor type from
 * the preferred MFA setting, from a passcode typed in directly, or from a 1-based menu number.
 * processTypeFactor then picks a concrete factor of that type and either delivers a code, starts
 * an out-of-band request, or moves to a selection or entry step. The factor comes from
 * getFactorFromPreferredOrRememberL2FA, which tries the preferred MFA, then the remembered last
 * factor, then auto-selects a single factor. WaitingAcceptState reuses this logic with isWaiting
 * turned on.
 */
package com.branonor.radius.state;

import com.google.common.collect.Lists;
import com.branonor.radius.api.FactorInfo;
import com.branonor.radius.api.IdPAPIException;
import com.branonor.radius.core.OATHConfiguration;
import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.core.RadiusState;
import com.branonor.radius.core.ServerConfig;
import com.branonor.radius.core.SessionManager;
import com.branonor.radius.core.UDPRadiusProcessor;
import com.branonor.radius.core.UDPRequestEntry;

import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.secureauth.sarestapi.data.PreferredMFA;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.MultiValueMap;

public class SelectTypeState extends RadiusState {
    private static final Logger logger = LoggerFactory.getLogger(SelectTypeState.class);
    /**
     * When true, numbered menu choices are ignored, but preferred MFA and typed passcodes are
     * still processed.
     */
    boolean isWaiting = false; // Assume not waiting

    @Override
    public void toNextState(RadiusSession session, Object ctx) throws Exception {
        UDPRadiusProcessor proc = (UDPRadiusProcessor) ctx;

        // A preferred MFA setting takes precedence over whatever the user typed. A biometric push
        // preference is dispatched by its biometric type rather than by the push type.
        if (session.isPreferredMFAEnabled()) {
            PreferredMFA pMFA = session.getOptionalPreferredMFA().get();
            String type = "push_accept_biometric".equalsIgnoreCase(pMFA.getType()) ? pMFA.getBiometricType() : pMFA.getType();
            session.setSelectedFactorType(type);
            processTypeFactor(proc, session);
        } else if (proc.getRadiusPassword() == null || proc.getRadiusPassword().trim().length() == 0) {
            return;
        } else if (proc.getRadiusPassword().length() > 2) {
            // try auth as HOTP if type not selected, since 2 is max size of valid option
            try {
                // The type is set to oath before validation. Any exception from validation or from
                // otpSuccess becomes an OATH failure reject that carries the exception's message.
                session.setSelectedFactorType("oath");
                TotpState.validateOathPasscode(session, proc.getRadiusPassword());
                OtpState.otpSuccess(session, proc);
            } catch (Exception exc) {
                TotpState.oathPasscodeFailed(session, proc, exc.getMessage(), proc.getRadiusPassword());
            }
        } else {
            // we need to accept only if we are not waiting
            if (!isWaiting) {
                try {
                    // Menu numbers are 1-based, so "2" selects index 1 of the auth type names.
                    // "0", a number past the list, or non-digits like "a" reject the request and
                    // mark it cancelled rather than wrong.
                    String type = session.getAuthTypeNames().get(Integer.parseInt(proc.getRadiusPassword()) - 1);
                    session.setSelectedFactorType(type);

                    processTypeFactor(proc, session);
                } catch (IndexOutOfBoundsException | NumberFormatException e) {
                    proc.sendAccessReject("Invalid 2FA selection for user: " + session.getUser(), session);
                    logger.info("Invalid 2FA selection for user: " + session.getUser());

                    session.notifyAuthenticationCancelled();
                }
            }
        }
    }

    @Override
    public RadiusSession onRestartSession(RadiusSession oldSession, UDPRadiusProcessor udpRadiusProcessor, UDPRequestEntry udpRequestEntry) throws Exception {
        // The old session is invalidated before the limit check, so it ends whether or not a
        // replacement is made.
        oldSession.invalidate();
        if (oldSession.isExceededOnRestarts()) {
            // Past the restart limit, the client gets a reject quoting the restart counter, and
            // the ended session is returned.
            udpRadiusProcessor.sendAccessReject("Exceeded maximum session restart limit of " + oldSession.getRestartCounter() + ".", oldSession);
            return oldSession;
        }

        return SessionManager.restartSession(oldSession);
    }

    /**
     * Acts on the selected factor type. The sms, call, help_desk, email, push and oath types go to
     * their selection step when no factor was chosen; with a factor, they set a result and
     * continue to the shared handling at the end. All other known types return from inside their
     * branch, and an unknown type throws.
     */
    public static void processTypeFactor(UDPRadiusProcessor proc, RadiusSession session) throws Exception {
        String factorType = session.getSelectedFactorType();
        MultiValueMap<String, FactorInfo> types = session.getAuthTypes();
        // Null when the user has no factors of this type; the helper then returns null, and the
        // branch treats that as no choice.
        List<FactorInfo> factors = types.get(factorType);
        String result = null;
        String last2fa = session.getLast2FAValue();
        FactorInfo fOption = getFactorFromPreferredOrRememberL2FA(session, last2fa, factors);
        // Storing the chosen value lets a later pass pick the same factor through the last-2FA
        // match.
        if (fOption != null) session.setLast2FAValue(fOption.getValue());

        if ("sms".equalsIgnoreCase(factorType)) {
            if (fOption == null) {
                RadiusSession.AuthStep.SELECT_SMS.toNextState(session, proc);
                return;
            }
            result = session.getApiAccess().sendSMS(session.getUser(), fOption.getId());
        } else if ("call".equalsIgnoreCase(factorType)) {
            if (fOption == null) {
                RadiusSession.AuthStep.SELECT_CALL.toNextState(session, proc);
                return;
            }
            result = session.getApiAccess().makePhoneCall(session.getUser(), fOption.getId());
        } else if ("help_desk".equalsIgnoreCase(factorType)) {
            if (fOption == null) {
                RadiusSession.AuthStep.SELECT_HELP_DESK.toNextState(session, proc);
                return;
            }
            result = session.getApiAccess().sendHelpDesk(session.getUser(), fOption.getId());
        } else if ("email".equalsIgnoreCase(factorType)) {
            if (fOption == null) {
                RadiusSession.AuthStep.SELECT_EMAIL.toNextState(session, proc);
                return;
            }
            result = session.getApiAccess().sendEmail(session.getUser(), fOption.getId());
        } else if (Lists.newArrayList("sms_link", "email_link").contains(factorType.toLowerCase())) {
            if (fOption != null) {
                try {
                    session.performOutOfBandAuthLink(fOption, factorType);
                    if (!RadiusSession.AuthStep.SELECT_TYPE.equals(session.getAuthStep())) {
                        session.setAuthStep(RadiusSession.AuthStep.OTP);
                        OtpState.otpSuccess(session, proc);
                    } else {
                        logger.info("Returning to select factor list as Link-To-Accept request expired.");
                        session.getRadiusResponseHandler().sendChallengeRadiusResponse(session.getSecondFactorsChallenge().printChallengeMessage(), session);
                    }
                } catch (IdPAPIException exc) {
                    session.setAuthStep(RadiusSession.AuthStep.ABORTED);
                    session.getAuthStep().toNextState(session, proc);
                }
            } else {
                // Without a chosen factor, sms_link goes to SMS selection and email_link goes to
                // email selection.
                if ("sms_link".equals(factorType)) {
                    RadiusSession.AuthStep.SELECT_SMS.toNextState(session, proc);
                } else {
                    RadiusSession.AuthStep.SELECT_EMAIL.toNextState(session, proc);
                }
            }
            return;
        } else if ("push_accept".equalsIgnoreCase(factorType)) {
            if (fOption != null) {
                try {
                    session.performOutOfBandAuth(fOption);
                    if (!RadiusSession.AuthStep.SELECT_TYPE.equals(session.getAuthStep())) {
                        session.setAuthStep(RadiusSession.AuthStep.OTP);
                        OtpState.otpSuccess(session, proc);
                    } else {
                        logger.info("Returning to select factor list as Push-To-Accept request expired.");
                        session.getRadiusResponseHandler().sendChallengeRadiusResponse(session.getSecondFactorsChallenge().printChallengeMessage(), session);
                    }
                } catch (IdPAPIException exc) {
                    session.setAuthStep(RadiusSession.AuthStep.ABORTED);
                    session.getAuthStep().toNextState(session, proc);
                }
            } else {
                RadiusSession.AuthStep.SELECT_P2A.toNextState(session, proc);
            }
            return;
        } else if ("push".equalsIgnoreCase(factorType)) {
            if (fOption == null) {
                RadiusSession.AuthStep.SELECT_P_OTP.toNextState(session, proc);
                return;
            }
            result = session.getApiAccess().sendPushOTP(session.getUser(), fOption.getId());
        } else if ("oath".equalsIgnoreCase(factorType)) {
            if (fOption == null) {
                // With no OATH factor chosen, the configured validation strategy decides whether a
                // TOTP device has to be selected.
                OATHConfiguration oathConfiguration = OATHConfiguration.createFromServerConfig();
                oathConfiguration.getValidationForSelectTypeStepStrategy().onSelectTypeStateRequireTOTPDeviceIfApply(session, proc);
                return;
            }
            // An empty result does not start with "Error:", so the shared code below still sends
            // the passcode challenge.
            result = ""; // we don't need to create anything for auth at this point
        } else if ("pin".equalsIgnoreCase(factorType)) {
            // The ONLY variant of the PIN prompt is used when the user has exactly one factor type
            // with one factor. Setting the step to OTP means the next reply is handled at that
            // step.
            session.getRadiusResponseHandler().sendChallengeRadiusResponse((types.size() == 1 && factors.size() == 1) ? PIN_CHALLENGE_ONLY : PIN_CHALLENGE, session);
            session.setAuthStep(RadiusSession.AuthStep.OTP);
            return;
        } else if ("yubikey".equalsIgnoreCase(factorType)) {
            RadiusSession.AuthStep.SELECT_YUBICOOTP.toNextState(session, proc);
            return;
        } else if ("push_accept_symbol".equalsIgnoreCase(factorType)) {
            if (fOption != null) {
                // With a factor chosen, an existing push symbol goes straight to the post step;
                // otherwise the user picks a symbol first. Without a factor, the push OTP
                // selection step runs.
                if (StringUtils.isNoneBlank(session.getSymbol())) {
                    RadiusSession.AuthStep.PS2A_POST.toNextState(session, proc);
                } else {
                    RadiusSession.AuthStep.SELECT_PUSH_SYMBOL.toNextState(session, proc);
                }
            } else {
                RadiusSession.AuthStep.SELECT_P_OTP.toNextState(session, proc);
            }
            return;
        }else if( factorType.equalsIgnoreCase("fingerprint")){
            RadiusSession.AuthStep.SELECT_FINGERPRINT_BIOMETRIC.toNextState(session, proc);
            return;
        }else if(factorType.equalsIgnoreCase("face")){
            RadiusSession.AuthStep.SELECT_FACE_BIOMETRIC.toNextState(session, proc);
            return;
        }
        else {
            // An unknown type ends with an exception instead of a RADIUS reply.
            throw new RuntimeException("Auth type: " + factorType + " is not supported");
        }

        // Delivery calls report failure as text starting with "Error:". That text becomes a reject
        // and a wrong-attempt count.
        if (result != null && result.startsWith("Error:")) {
            proc.sendAccessReject(OTP_FAILED + " for user: " + session.getUser() + ". " + result, session);
            logger.info("OTP delivery failed for user: " + session.getUser() + ". " + result);
            session.notifyAuthenticationWrong();
        } else {
            // fOption is non-null here, because every branch that reaches this point returned when
            // no factor was chosen.
            String fInfo = "", fValue = fOption.getValue();

            if (fValue != null) {
                int at = fValue.indexOf('@');
                int dot = fValue.lastIndexOf('.');

                if (factorType.equalsIgnoreCase("help_desk")) {
                    fInfo = ". Call: " + fValue + " to get your passcode";
                } else if (at != -1 && dot != -1) {
                    fInfo = " to: " + fValue.charAt(0) + "*" +
                            fValue.charAt(at - 1) + "@" +
                            fValue.charAt(at + 1) + "*" +
                            fValue.substring(dot - 1);
                } else if (fValue.matches("^[0-9-+\\s]*$")) {
                    fInfo = " to: ***" + fValue.substring(fValue.length() - 4);
                } else {
                    fInfo = " to: " + fValue;
                }
            }
            // The "?" in the template is replaced by the masked text. The ONLY variant is used for
            // a single type with a single factor.
            session.getRadiusResponseHandler().sendChallengeRadiusResponse(
                    ((types.size() == 1 && factors.size() == 1) ? OTP_CHALLENGE_ONLY : OTP_CHALLENGE).replace("?", fInfo), session);

            // The delivery result is stored with setOtp; for oath it is the empty string.
            session.setAuthStep(RadiusSession.AuthStep.OTP);
            session.setOtp(result);
        }
    }

    /**
     * Retrieve Preferred MFA or L2FA factor.
     *
     * @param session session
     * @param last2FAValue last 2fa value
     * @param factors factor list to choose from
     * @return factor option (can be null)
     */
    private static FactorInfo getFactorFromPreferredOrRememberL2FA(RadiusSession session, String last2FAValue, List<FactorInfo> factors) {
        // Tries three sources in order and returns the first hit: the preferred MFA factor, then
        // the factor whose value equals the remembered last 2FA value, then the only factor when
        // the server config enables auto-submit for a single factor. Returns null when the list is
        // null or nothing matches.
        FactorInfo fOption = null;
        if (factors == null) {
            return fOption;
        }

        // 2FA preferred selection
        if (session.isPreferredMFAEnabled()) {
            // The preferred factor id is compared, ignoring case, with a field that depends on the
            // type: the value for yubikey, the type for pin, and the id otherwise.
            PreferredMFA preferredMFA = session.getOptionalPreferredMFA().get();
            Optional<FactorInfo> matchingFactor = Optional.empty();
            if ("yubikey".equalsIgnoreCase(preferredMFA.getType())) {
                matchingFactor = factors.stream().filter(p -> p.getValue().equalsIgnoreCase(preferredMFA.getFactorId())).findFirst();
            } else if ("pin".equalsIgnoreCase(preferredMFA.getType())) {
                matchingFactor = factors.stream().filter(p -> p.getType().equalsIgnoreCase(preferredMFA.getFactorId())).findFirst();
            } else {
                matchingFactor = factors.stream().filter(p -> p.getId().equalsIgnoreCase(preferredMFA.getFactorId())).findFirst();

            }
            if (matchingFactor.isPresent()) {
                fOption = matchingFactor.get();
                // Clearing the preference after a match means it applies to one selection only.
                session.setPreferredMFA(null);//We dont't need it anymore
                logger.info("Selected second factor (" + preferredMFA.getType() + ") using Preferred MFA.");
                return fOption;
            }
        }

        // remembered L2FA
        if (fOption == null && last2FAValue != null) {
            // The remembered value has to match exactly, case included, and the first match wins.
            for (FactorInfo f : factors) {
                if (last2FAValue.equals(f.getValue())) {
                    fOption = f;
                    break;
                }
            }
        }

        // auto select if single factor
        if (fOption == null && factors.size() == 1 && ServerConfig.getInstance().getAutoSubmitIfSingleFactorAvailableSetting()) {
            fOption = factors.get(0); // has client config for auto submit on
        }

        return fOption;
    }
}
