package com.branonor.radius.server.protocols;

import com.google.common.collect.Lists;
import com.branonor.radius.api.NullAuthApiAccess;
import com.branonor.radius.core.RadiusClient;
import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.core.UDPRequestEntry;
import com.branonor.radius.core.UDPResponseEntry;

import java.util.List;

public class NoneAuthenticationProtocol extends BaseRadiusAuthenticationProtocol {

  public NoneAuthenticationProtocol() {
    this(Lists.newArrayList());
  }

  public NoneAuthenticationProtocol(List attributes) {
    super(attributes, new RadiusClient());
  }

  @Override
  public String printName() {
    return "none";
  }

  @Override
  public BaseRadiusAuthenticationProtocol challengeWith(BaseRadiusAuthenticationProtocol anotherProtocol) {
    // Two None instances resolve to the other one, which holds the newer request's attributes
    // (its vendor); otherwise the choice is handed to the other protocol.
    if (anotherProtocol.getClass().equals(this.getClass())) {
      return anotherProtocol;
    }
    return anotherProtocol.challengeWith(this);
  }

  @Override
  public void onUDPRequestNewEntry(UDPRequestEntry udpRequestEntry, RadiusSession radiusSession) {
    // doNothing
  }

  @Override
  public void verifyResponse(UDPResponseEntry udpResponseEntry) throws Exception {
    // doNothing
  }

  @Override
  protected String getApiAccessClassName() {
    return NullAuthApiAccess.class.getName();
  }

}
