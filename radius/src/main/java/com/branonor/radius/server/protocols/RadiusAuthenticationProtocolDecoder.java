/*
 * Chooses the protocol for an Access-Request by creating each configured protocol class with the
 * request's attributes and the client. It then folds the candidates with challengeWith, starting
 * from a NoneAuthenticationProtocol. At each step the current winner chooses between itself and
 * the next candidate.
 */
package com.branonor.radius.server.protocols;

import com.google.common.collect.Lists;
import com.branonor.radius.core.RadiusClient;

import java.util.List;

import org.tinyradius.packet.AccessRequest;

public class RadiusAuthenticationProtocolDecoder {

  private List<Class<? extends BaseRadiusAuthenticationProtocol>> radiusAuthenticationProtocols;

  public RadiusAuthenticationProtocolDecoder(Class<? extends BaseRadiusAuthenticationProtocol>... radiusAuthenticationProtocols) {
    this.radiusAuthenticationProtocols = Lists.newArrayList(radiusAuthenticationProtocols);
  }

  public BaseRadiusAuthenticationProtocol decode(final AccessRequest accessRequest, final RadiusClient radiusClient) {
    return radiusAuthenticationProtocols.stream()
        .map(protocolsClass -> getInstance(protocolsClass, accessRequest, radiusClient))
        .reduce(new NoneAuthenticationProtocol(accessRequest.getAttributes()), BaseRadiusAuthenticationProtocol::challengeWith);
  }

  private BaseRadiusAuthenticationProtocol getInstance(
      Class<? extends BaseRadiusAuthenticationProtocol> protocolsClass,
      final AccessRequest accessRequest, final RadiusClient radiusClient) {
    try {
      // Each protocol class needs a public (List, RadiusClient) constructor; any failure is
      // rethrown as a RuntimeException that carries only the message.
      return protocolsClass.getConstructor(List.class, RadiusClient.class)
          .newInstance(accessRequest.getAttributes(), radiusClient);
    } catch (Exception exc) {
      throw new RuntimeException(exc.getMessage());
    }
  }
}
