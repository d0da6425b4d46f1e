/*
 * Checks whether an authentication flow may be used with a RADIUS protocol, using a fixed map from
 * protocol class to the flow classes it allows. validate throws UnsupportedProtocolException when
 * the flow's exact class is missing from that protocol's list, and protocols without a map entry
 * accept any flow.
 */
package com.branonor.radius.server.protocols;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.branonor.radius.state.AuthFlowBase;
import com.branonor.radius.state.flow.AuthenticationFlow;
import com.branonor.radius.state.flow.PasswordAuthFlow;
import com.branonor.radius.state.flow.PasswordPushAcceptAuthFlow;
import com.branonor.radius.state.flow.PasswordSecondFactorAuthFlow;
import com.branonor.radius.state.flow.PasswordTotpAuthFlow;
import com.branonor.radius.state.flow.PasswordYubicoOtpAuthFlow;
import com.branonor.radius.state.flow.PushAcceptAuthFlow;
import com.branonor.radius.state.flow.UsernameSecondFactorAuthFlow;

import java.util.List;
import java.util.Map;

public class AuthFlowProtocolValidator {

  /**
   * Only MsChapV2 has an entry; matching is by exact class equality, so a subclass of a listed
   * flow is not accepted.
   */
  private static Map<Class<? extends BaseRadiusAuthenticationProtocol>,
      List<Class<? extends AuthenticationFlow>>> PROTOCOL_SUPPORTED_FLOWS_MAP = ImmutableMap.of(
      MsChapV2.class, Lists.newArrayList(PasswordAuthFlow.class, PasswordPushAcceptAuthFlow.class,
          PasswordSecondFactorAuthFlow.class, PasswordTotpAuthFlow.class,
          PasswordYubicoOtpAuthFlow.class, PushAcceptAuthFlow.class,
          UsernameSecondFactorAuthFlow.class));

  public void validate(final BaseRadiusAuthenticationProtocol radiusProtocol,
                       final AuthFlowBase authFlow)
      throws UnsupportedProtocolException {
    // For an unmapped protocol the default list holds the flow's own class, so the filter finds it
    // and nothing is thrown; for example, NoneAuthenticationProtocol passes with any flow.
    PROTOCOL_SUPPORTED_FLOWS_MAP
        .getOrDefault(radiusProtocol.getClass(), Lists.newArrayList(authFlow.getClass()))
        .stream()
        .filter(authFlowClass -> authFlowClass.equals(authFlow.getClass()))
        .findFirst()
        .orElseThrow(() -> new UnsupportedProtocolException(radiusProtocol, authFlow));
  }
}
