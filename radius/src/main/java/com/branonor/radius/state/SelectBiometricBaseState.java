package com.branonor.radius.state;

import com.branonor.radius.api.FactorInfo;
import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.core.ServerConfig;
import com.branonor.radius.state.flow.AuthenticationFlow;
import com.branonor.radius.state.flow.AuthenticationFlowFactory;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The SelectBiometricBaseState it is responsible to select the biometric device
 * based on the challenge sent and uses inheritance.
 *
 */
public abstract class SelectBiometricBaseState extends SelectFactorBaseState {

	private static final Logger logger = LoggerFactory.getLogger(SelectBiometricBaseState.class);

	/**
	 * Only the first five factors are listed; a larger choice number is rejected by OtpState.
	 */
	private static final int MAX_FACTORS_TYPE_OPTIONS_IN_CHALLENGE = 5;

	@Override
    public void toNextState( RadiusSession session, Object ctx ) throws Exception {

        // With no resolvable single factor the base class decides: reject, auto-process or show
        // the menu.
        FactorInfo factorInfo = lookForSingleFactorSelection(session);
        if (factorInfo == null) {
            super.toNextState(session, ctx);
            return;
        }

		AuthenticationFlow authenticationFlow = AuthenticationFlowFactory.getInstance().create(session.getAuthFlow());

		try {
			// The state is checked after the call returns, so the biometric call can move the
			// session back to SELECT_TYPE.
			session.getApiAccess().performOutOfBandBiometricAuth(
					session.getSelectedFactorType(),
					session.getUser(),
					factorInfo.getId(),
					session.getIp()
			);
			if (RadiusSession.AuthStep.SELECT_TYPE.equals(session.getAuthStep())) {
				//Return to select factor list as Biometric did not pass
				logger.info("Returning to select factor list as Biometric request expired.");
				session.getRadiusResponseHandler().sendChallengeRadiusResponse(session.getSecondFactorsChallenge().printChallengeMessage(), session);
			} else {
				logger.trace("Biometric notification sent successfully to IDP.");
				authenticationFlow.onSelectBiometricStateSuccess(session, ctx);
			}
		} catch (Exception exception) {
			logger.info("Biometric notification sent to IDP failed.");
			authenticationFlow.onSelectBiometricStateFailed(session, ctx);
		}
    }

	@Override
	public String getChallengeMessage(List<FactorInfo> factors) {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder
				.append(SUB_OPT_DEVICE)
				.append(": ");

		for (int i = 0; i < Math.min(factors.size(), MAX_FACTORS_TYPE_OPTIONS_IN_CHALLENGE); i++) {
			stringBuilder
					.append(" \n")
					.append(i + 1)
					.append(" for ")
					.append(factors.get(i).getValue())
					.append(". ");
		}

		stringBuilder
				.append(" \n")
				.append(SUB_OPT_RETURN);

		return stringBuilder.toString();
	}

	/**
	 * This method gets the biometric factor matching the last used factor value,
	 * or the only factor when auto submit for a single factor is enabled.
	 * @param session the session information
	 * @return the factor which is about to send challenge
	 */
	private FactorInfo lookForSingleFactorSelection(RadiusSession session) {
		// A missing map or type leaves the choice to the base class, which rejects.
		if (session.getAuthTypes() == null || session.getAuthTypes().get(session.getSelectedFactorType()) == null) return null;
		List<FactorInfo> factors = session
				.getAuthTypes()
				.get(session.getSelectedFactorType());

		String last2FAValue = session.getLast2FAValue();
		FactorInfo selectedFactorOption = null;
		if (last2FAValue != null) {
			for (FactorInfo factor : factors) {
				if (last2FAValue.equals(factor.getValue())) {
					selectedFactorOption = factor;
					break;
				}
			}
		}

		// A single factor is picked by itself only when the server setting allows auto submit.
		if ((selectedFactorOption == null) &&
				(factors.size() == 1) &&
				(ServerConfig.getInstance().getAutoSubmitIfSingleFactorAvailableSetting())) {
			selectedFactorOption = factors.get(0);
		}

		return selectedFactorOption;
	}

}
