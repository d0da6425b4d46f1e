/*
 * Declares the TOTP validation step and its finishing callback, which AuthenticationFlow inherits.
 */
package com.branonor.radius.state.flow;

import com.branonor.radius.core.RadiusSession;

public interface AuthenticationFlowTOTPState {
    AuthenticationFlow onTOTPStateValidate(RadiusSession session, Object context) throws Exception;

    void onTOTPStateFinish(RadiusSession session, Object context) throws Exception;
}
