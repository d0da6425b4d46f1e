/*
 * Username-only second-factor flow that, once the parent step has fetched the user's second
 * factors, checks that a push-to-accept factor of the subclass's biometric type exists and selects
 * that type. A missing factor turns into a failed flow carrying the subclass's error message and
 * the current stage. When the password state finishes, control goes to the select-type state,
 * which works from the factor type chosen here. Subclasses supply only the type name and the error
 * message.
 */
package com.branonor.radius.state.flow;

import com.branonor.radius.api.FactorInfo;
import com.branonor.radius.core.RadiusSession;

import java.util.List;

/**
 * Username flow that sends a biometric push of the type the subclass names.
 */
public abstract class UsernameBiometricsBaseAuthFlow extends UsernameSecondFactorAuthFlow {

  public UsernameBiometricsBaseAuthFlow(String name) {
    super(name);
  }

  @Override
  public final AuthenticationFlow onPasswordStateGetAndValidateSecondFactors(
      RadiusSession session, Object proc) throws Exception {

    AuthenticationFlow nextAuthenticationFlow = super.onPasswordStateGetAndValidateSecondFactors(
        session, proc);
    // Biometric availability is checked only while this flow is still current.
    if (currentFlowIsStillValid(nextAuthenticationFlow)) {
      try {
        // The check runs before the type is selected, so the session's selected factor type is set
        // only when a matching factor exists.
        checkBiometricTypeAvailability(session, biometricType());
        session.setSelectedFactorType(biometricType());
      } catch (IllegalArgumentException exc) {
        // Only the IllegalArgumentException from the availability check is turned into a failed
        // flow; any other exception propagates to the caller.
        nextAuthenticationFlow = AuthenticationFlowFactory
            .getInstance()
            .createFailedAuthFlowWithMessageAndStage(
                messageOnError(),
                currentStage.printStage());
      }
    }
    return nextAuthenticationFlow;
  }

  @Override
  public void onPasswordStateFinish(RadiusSession session, Object proc) throws Exception {
    // This uses the factor type selected during second-factor validation, when that step kept this
    // flow current.
    super.goToSelectTypeStateUsingSelectedFactorType(session, proc);
  }

  protected abstract String biometricType();

  protected abstract String messageOnError();

  private void checkBiometricTypeAvailability(RadiusSession session, String biometricType)
      throws IllegalArgumentException {
    List<FactorInfo> pushToAcceptBiometric =
        session.getSecondFactorsChallenge().getPushToAcceptBiometricsAuthType(biometricType);
    // Throws when the user has no push-to-accept factor of this biometric type.
    if (pushToAcceptBiometric.isEmpty()) {
      throw new IllegalArgumentException("push_accept_biometric is not available.");
    }
  }

}
