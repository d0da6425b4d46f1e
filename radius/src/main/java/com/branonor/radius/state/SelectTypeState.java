/*
 * Handles the user's reply while the second-factor menu is shown. With preferred MFA enabled, the
 * factor type comes from the stored preference and the reply is not read. Otherwise the RADIUS
 * password is read as a paging command, an OATH passcode or a one-based menu number. A chosen type
 * is stored on the session, and processTypeFactor hands it to the strategy that
 * FactorTypeStrategyFactory returns for a fresh FactorSelectionContext. On restart the old session
 * is invalidated and then either rejected or restarted.
 */
package com.branonor.radius.state;

import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.core.RadiusState;
import com.branonor.radius.core.SessionManager;
import com.branonor.radius.core.UDPRadiusProcessor;
import com.branonor.radius.core.UDPRequestEntry;
import com.branonor.radius.state.factors.types.FactorSelectionContext;
import com.branonor.radius.state.factors.types.FactorTypeStrategyFactory;
import com.branonor.radius.state.flow.SecondFactorsChallenge;

import org.secureauth.sarestapi.data.PreferredMFA;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents the authentication type selection/identification state.
 */
public class SelectTypeState extends RadiusState {
    private final static Logger logger = LoggerFactory.getLogger(SelectTypeState.class);

    /**
     * When true, a reply of one or two characters that is not a paging command is ignored.
     */
    boolean isWaiting = false;
    
	@Override
    public void toNextState(RadiusSession session, Object ctx) throws Exception {
        UDPRadiusProcessor proc = (UDPRadiusProcessor)ctx;

        if (session.isPreferredMFAEnabled()) {
            PreferredMFA pMFA = session.getOptionalPreferredMFA().get();
            // For a biometric push preference, the biometric kind becomes the factor type. This is
            // because the strategy factory has no entry for "push_accept_biometric" itself.
            String type = "push_accept_biometric".equalsIgnoreCase(pMFA.getType()) ? pMFA.getBiometricType() : pMFA.getType();
            session.setSelectedFactorType(type);
            processTypeFactor(proc, session);
            return;
        }

        String pwd = proc.getRadiusPassword();
        if ("n".equalsIgnoreCase(pwd) || "next".equalsIgnoreCase(pwd)) {
            SecondFactorsChallenge challenge = session.getSecondFactorsChallenge();
            if (challenge == null) {
                return;
            }
            // On the last page the same page is sent again, so "n" never moves past the end; "p"
            // behaves the same way at the first page.
            if (challenge.hasMorePages()) {
                challenge.advanceToNextPage();
            }
            session.getRadiusResponseHandler().sendChallengeRadiusResponse(challenge.printChallengeMessage(), session);

        } else if ("p".equalsIgnoreCase(pwd) || "prev".equalsIgnoreCase(pwd)) {
            SecondFactorsChallenge challenge = session.getSecondFactorsChallenge();
            if (challenge == null) {
                return;
            }
            if (challenge.hasPreviousPage()) {
                challenge.goToPreviousPage();
            }
            session.getRadiusResponseHandler().sendChallengeRadiusResponse(challenge.printChallengeMessage(), session);

        } else if (pwd == null || pwd.trim().length() == 0) {
            return;
        }
        else if (pwd.length() > 2) {
            try {
                session.setSelectedFactorType("oath");
                TotpState.validateOathPasscode(session, pwd);
                OtpState.otpSuccess(session, proc);
            } catch (Exception exc) {
                TotpState.oathPasscodeFailed(session, proc, exc.getMessage(), pwd);
            }
        }

        else if (!isWaiting) {
            try {
                // Menu numbers start at 1: "2" selects the second type name. "0" gives index -1
                // and "x" fails to parse, and both end in an access reject and a cancelled
                // authentication.
                String type = session.getAuthTypeNames().get(Integer.parseInt(pwd) - 1);

                session.setSelectedFactorType(type);
                processTypeFactor(proc, session);
            } catch(IndexOutOfBoundsException | NumberFormatException e) {
                proc.sendAccessReject("Invalid 2FA selection for user: " + session.getUser(), session);

                logger.info("Invalid 2FA selection for user: " + session.getUser());

                session.notifyAuthenticationCancelled();
            }
        }
    }
    
	@Override
	public RadiusSession onRestartSession(
			RadiusSession oldSession,
			UDPRadiusProcessor udpRadiusProcessor, UDPRequestEntry uDPRequestEntry)
			throws Exception {
		
		// The old session is invalidated before the limit check, so a rejected restart still
		// returns an invalidated session.
		oldSession.invalidate();
		if (oldSession.isExceededOnRestarts()) {
			udpRadiusProcessor.sendAccessReject("Exceeded maximum session restart limit of " + oldSession.getRestartCounter() + ".", oldSession);
			return oldSession;
		} else 
			return SessionManager.restartSession(oldSession);
	}

    /**
     * Building the context can change session state (last device value, preferred MFA) before the
     * strategy's select runs.
     */
    public static void processTypeFactor(UDPRadiusProcessor proc, RadiusSession session) throws Exception {
        FactorSelectionContext context = FactorSelectionContext.from(session, proc);
        FactorTypeStrategyFactory.getInstance().create(context).select();
    }
}
