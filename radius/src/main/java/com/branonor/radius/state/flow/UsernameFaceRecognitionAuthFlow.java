/*
 * Username biometric flow for face recognition, giving the shared base the "face" type and the
 * face-recognition push error message.
 */
package com.branonor.radius.state.flow;

import com.branonor.radius.core.RadiusState;

public class UsernameFaceRecognitionAuthFlow extends UsernameBiometricsBaseAuthFlow {

  public UsernameFaceRecognitionAuthFlow(String name) {
    super(name);
  }

  @Override
  protected String biometricType() {
    return "face";
  }

  @Override
  protected String messageOnError() {
    return RadiusState.PUSH_ERROR_FACE_RECOGNITION_REALM;
  }

}
