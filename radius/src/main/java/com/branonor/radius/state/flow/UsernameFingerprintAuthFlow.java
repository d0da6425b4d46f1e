/*
 * Username biometric flow for fingerprints, giving the shared base the "fingerprint" type and the
 * fingerprint push error message.
 */
package com.branonor.radius.state.flow;

import com.branonor.radius.core.RadiusState;

public class UsernameFingerprintAuthFlow extends UsernameBiometricsBaseAuthFlow {

  public UsernameFingerprintAuthFlow(String name) {
    super(name);
  }

  @Override
  protected String biometricType() {
    return "fingerprint";
  }

  @Override
  protected String messageOnError() {
    return RadiusState.PUSH_ERROR_FINGERPRINT_REALM;
  }

}
