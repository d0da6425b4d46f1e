/*
 * MS-CHAPv2 protocol, recognised from Microsoft vendor-specific attributes (vendor id 311) in a
 * request. challengeWith picks this protocol when the request carries a 16-byte MS-CHAP challenge
 * and the server is not a proxy, and otherwise defers to the other candidate. In that same case, a
 * client without MS-CHAPv2 support makes it fail with a RuntimeException. New requests are stored
 * on the session as proxy requests. verifyResponse re-parses a response packet and turns its
 * MS-CHAP error sub-attribute into an exception.
 */
package com.branonor.radius.server.protocols;

import com.branonor.radius.api.PasswordExpiredException;
import com.branonor.radius.core.RadiusClient;
import com.branonor.radius.core.RadiusLibFacade;
import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.core.ServerConfig;
import com.branonor.radius.core.UDPRequestEntry;
import com.branonor.radius.core.UDPResponseEntry;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tinyradius.attribute.VendorSpecificAttribute;

public class MsChapV2 extends BaseRadiusAuthenticationProtocol {

  private static final Logger LOGGER = LoggerFactory.getLogger(MsChapV2.class);

  private static final int VENDOR_ID_MICROSOFT = 311;
  private static final int MSCHAP_ERROR = 2;
  private static final int SUBTYPE_MS_CHAP_CHALLENGE = 11;
  private static final int SUBTYPE_MS_CHAPV2_RESPONSE = 25;
  private static final int MSCHAPV2_CHALLENGE_LENGTH = 16;

  public MsChapV2(List attributes, RadiusClient radiusClient) {
    super(attributes, radiusClient);
  }

  /**
   * Uses a fresh RadiusClient; verifyResponse builds instances this way only to read response
   * attributes.
   */
  public MsChapV2(List attributes) {
    super(attributes, new RadiusClient());
  }

  @Override
  public String printName() {
    return "mschapv2";
  }

  @Override
  public BaseRadiusAuthenticationProtocol challengeWith(BaseRadiusAuthenticationProtocol anotherProtocol) {
    // The rejection check runs first, so an MS-CHAPv2 request outside proxy mode is served only
    // when the client is configured to support it.
    boolean shouldReject =
        isMschapV2Request() && !ServerConfig.getInstance().isProxy() && !getRadiusClient()
            .isSupportMSChapV2();
    if (shouldReject) {
      LOGGER.warn("MS-CHAPv2 is NOT implemented to use it without NPS. "
          + "Contact Professional Services or Engineering to install SA RADIUS with NPS if you want to use MS-CHAPv2.");
      throw new RuntimeException("Invalid configuration");
    }
    // Example: a 16-byte challenge with proxy off returns this; proxy on, or a missing or 8-byte
    // challenge, returns anotherProtocol.
    return isMschapV2Request() && !ServerConfig.getInstance().isProxy() ? this : anotherProtocol;
  }

  @Override
  protected String getApiAccessClassName() {
    return ServerConfig.getInstance().getApiImplClassName();
  }

  public byte[] getMsChapChallenge() {
    return findSubAttributeByType(SUBTYPE_MS_CHAP_CHALLENGE);
  }

  public byte[] getMsChapV2Response() {
    return findSubAttributeByType(SUBTYPE_MS_CHAPV2_RESPONSE);
  }

  private boolean isMschapV2Request() {
    byte[] challenge = getMsChapChallenge();
    // A missing challenge yields an empty array and counts as not MS-CHAPv2.
    if (challenge.length > 0) {
      return challenge.length == MSCHAPV2_CHALLENGE_LENGTH;
    }
    return false;
  }

  private byte[] findSubAttributeByType(final int subType) {
    VendorSpecificAttribute vendorSpecificAttribute =
        findVendorSpecificAttributeOrDefault(VENDOR_ID_MICROSOFT, subType, new VendorSpecificAttribute());
    // A child vendor id above zero marks a found attribute, which the lookup's filter guarantees
    // holds subType; otherwise an empty array is returned.
    if (vendorSpecificAttribute.getChildVendorId() > 0) {
      return vendorSpecificAttribute.getSubAttribute(subType).getAttributeData();
    }
    return new byte[0];
  }

  @Override
  public void onUDPRequestNewEntry(UDPRequestEntry udpRequestEntry, RadiusSession radiusSession) {
    LOGGER.debug("Setting a new UDP Proxy Request.");
    radiusSession.setProxyUDPRequest(udpRequestEntry);
  }

  @Override
  public void verifyResponse(final UDPResponseEntry udpResponseEntry) throws Exception {
    // A new instance is built from the response packet's attributes, so the error lookup searches
    // the response and not the original request.
    new MsChapV2(RadiusLibFacade.getAttributes(udpResponseEntry.getPacketIn()))
        .throwExceptionByMsChapV2ErrorCodeIfApply();
  }

  private void throwExceptionByMsChapV2ErrorCodeIfApply() throws Exception {
    VendorSpecificAttribute vendorSpecificAttribute = new VendorSpecificAttribute();
    vendorSpecificAttribute.setAttributeData(findSubAttributeByType(MSCHAP_ERROR));
    final String errorMessage = new String(vendorSpecificAttribute.getAttributeData());
    LOGGER.debug("Error message : " + errorMessage);
    // An E=648 code, matched case-insensitively, becomes PasswordExpiredException; any other text,
    // including an empty message, is thrown as a plain Exception.
    if (errorMessage.toUpperCase().contains("E=648")) {
      throw new PasswordExpiredException();
    }
    throw new Exception(errorMessage);
  }

}
