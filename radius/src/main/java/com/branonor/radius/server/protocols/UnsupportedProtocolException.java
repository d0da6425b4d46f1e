/*
 * Checked exception raised when a protocol does not allow an authentication flow; its message
 * names the flow through toString and the protocol through printName.
 */
package com.branonor.radius.server.protocols;

import com.branonor.radius.state.flow.AuthenticationFlow;

public class UnsupportedProtocolException extends Exception {

  public UnsupportedProtocolException(BaseRadiusAuthenticationProtocol radiusProtocol,
                                      AuthenticationFlow authFlow) {
    super("The selected Authentication Worfklow [" + authFlow.toString()
        + "] is not supported by the protocol " + radiusProtocol.printName());
  }
}
