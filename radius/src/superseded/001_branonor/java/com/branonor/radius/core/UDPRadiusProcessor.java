/*
 * Takes one queued entry per call to process and drives the RADIUS exchange for it. Duplicate
 * packets are skipped. Proxied replies other than Access-Accept are relayed unchanged, an
 * Access-Accept resumes the original request, and in proxy mode new requests are handed to the
 * proxy instead. Otherwise the State attribute picks or starts a session, the client and
 * Message-Authenticator are checked, and the password is decoded. The session's current auth step
 * then moves it on. radiusPassword lives on the instance and is replaced on each request.
 */
package com.branonor.radius.core;

import com.branonor.radius.server.SAAccessRequest;
import com.branonor.radius.util.ParserUtils;

import java.net.DatagramPacket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tinyradius.attribute.RadiusAttribute;

public class UDPRadiusProcessor extends RadiusLibFacade.AbstractProcessor {
  private static final Logger logger = LoggerFactory.getLogger(UDPRadiusProcessor.class);
  private String radiusPassword;
  private ServerConfig serverConfig;

  public UDPRadiusProcessor() {
    this(null);
  }

  public UDPRadiusProcessor(String decoded) {
    this.radiusPassword = decoded;
    serverConfig = ServerConfig.getInstance();
  }

  public UDPRadiusProcessor(String decoded, ServerConfig serverConfig) {
    this.serverConfig = serverConfig;
    this.radiusPassword = decoded;
  }

  protected UDPProcessingEntry nextUDPRequestEntry() throws InterruptedException {
    return UDPRequestEntry.takeRequestEntry();
  }

  @Override
  public void process() throws Exception {
    UDPProcessingEntry udpEntry;
    try {
      // skip duplicate packets
      do {
        udpEntry = nextUDPRequestEntry();
      } while (isPacketDuplicate(udpEntry));
    } catch (InterruptedException e) {
      // A warning is logged only while the processor is still active; in either case this call
      // ends without handling an entry.
      if (getActive()) {
        logger.warn("UDP processor interrupted: " + e.getMessage());
      }
      return;
    }
    UDPRequestEntry udpRequestEntry;
    DatagramPacket successProxyReply = null;
    if (udpEntry.isResponse()) {
      if (!udpEntry.isAccessAccept()) {
        DatagramPacket proxyReply = udpEntry.getPacketIn();
        // The reply is sent to the response entry's own socket address, using only its received
        // length.
        ServerConfig.getInstance().getServerSocket().send(new DatagramPacket(proxyReply.getData(), proxyReply.getLength(),
            udpEntry.getSocketAddress()));
        return;
      } else {
        successProxyReply = udpEntry.getPacketIn();
        // An Access-Accept is kept, and processing continues with the request it answers.
        udpRequestEntry = ((UDPResponseEntry) udpEntry).getUdpRequestEntry();
      }
    } else {
      udpRequestEntry = (UDPRequestEntry) udpEntry;
      if (serverConfig.isProxy()) {
        serverConfig.processProxyRequest(udpRequestEntry,new UDPProcessingProxyResponseListener());
        return;
      }
    }

    RadiusLibFacade.AttributesContainer req =  udpRequestEntry.getAttributesContainer();
    SAAccessRequest saAccessRequest = req.getRadiusPacket();
    String userName = req.getUserName();
    if (userName == null) {
     userName = "";
    }
    String nasIP = udpRequestEntry.getNASIPAddressWithoutSlash();
    String sourceIP = udpRequestEntry.getSourceIPAddressWithoutSlash();

    if (logger.isTraceEnabled()) {
      logPacketInfo(req, nasIP, sourceIP);
    }

    String sessionId = null;
    byte[] stateAttr = req.getStateAttribute();
    if(stateAttr != null) {
      sessionId = new String(stateAttr, StandardCharsets.UTF_8);
      if (saAccessRequest.isAuthEAPFamily()) {
        // For EAP, the State holds the session id followed by a tab. Without a tab the whole value
        // is taken.
        sessionId = StringUtils.substringBefore(sessionId, "\t");
      }
    } else {
      // No State attribute means no session id; clearEapSessionIfAny is then called with the user
      // name, which is empty if the request had none.
      req.clearEapSessionIfAny(userName);
    }

    if(sessionId != null) {
      try {
        // A State that is not a UUID is discarded, so getOrCreateSession receives null instead of
        // the request failing.
        UUID.fromString(sessionId);
      } catch(Exception e) {
        logger.info("Generating new sessionId. State attribute(" + sessionId + ") cannot be parsed as UUID. ");
        logger.debug("Exception: " + e.getMessage());
        sessionId = null;
      }
    }
    RadiusClient client = RadiusClientManager.getInstance().getClient(nasIP, sourceIP);

    if (client == null) {
      logger.error("No client configuration found for ip: " + nasIP + "(" + sourceIP + "). Discarding packet silently.");
      return;
    }

    // EAP requests skip this check entirely; failures are dropped with no response, before any
    // session is created or touched.
    if (!hasValidMessageAuthenticator(saAccessRequest, client, udpRequestEntry.getSharedSecret(), udpRequestEntry)) {
      return;
    }

    RadiusSession session = SessionManager.getOrCreateSession(sessionId, userName,
        client.resolveClientAddress(nasIP, sourceIP), client.getFlow(), this, udpRequestEntry, client);
    // This is set on every request, including repeat requests of an existing session, so
    // sendAccessReject reads the latest request entry.
    session.setUDPRequest(udpRequestEntry);
    if (successProxyReply != null) {
      session.setSuccessProxyReply(successProxyReply);
    }
    String endUserIp = req.getEndUserIPAddress(session.getIpRadiusAttribute());
    if (endUserIp != null) {
      session.setEndUserIp(endUserIp);
    }

    try {
      // A session that has exceeded its restarts or carries an IPsec reject is answered with
      // Access-Reject before any other step.
      if (session.isExceededOnRestarts() || session.isIPSecReject()) {
        session.getRadiusResponseHandler().sendRejectRadiusResponse(null, session);
        return;
      }

      if (session.isInPeapExchange()) {
        session.getRadiusResponseHandler().sendChallengeRadiusResponse(null, session);
        return;
      }

      logger.info("Auth protocol used: " + saAccessRequest.getAuthProtocol());
      // No password is decoded for EAP; for other protocols the User-Password is decoded with the
      // sender's shared secret.
      if(saAccessRequest.isAuthEAPFamily()) {
        radiusPassword = null;
        session.setEapRequestType(true);
      } else {
        radiusPassword = req.getPassword(udpRequestEntry.getSharedSecret());
      }
      // This must follow the password step, because a failed validation checks whether the
      // password just set is blank.
      if(sendAccessRejectOnBrokenAccessRequest(session)) {
        return;
      }
      // Set up API access for this session
      SessionManager.setupAPIAccess(session);
      // Add attributes from IDP
      if(session.getAuthFlow() != AuthFlow.CIAM && session.getAuthFlow() != AuthFlow.OIDC) {
        SessionManager.updateUserInfoFromIdp(session);
      }
      saAccessRequest.addAuthenticationProtocolTo(session);

      session.getAuthStep().toNextState(session, this);

    } catch (Exception e) {
      // Any exception from the steps above becomes a reject carrying the exception message, or a
      // cancel challenge for IPsec requests.
      logger.error("Radius processing error", e);
      sendAccessReject(e.getMessage(), session);
    }
  }

  private boolean hasValidMessageAuthenticator(SAAccessRequest saAccessRequest, RadiusClient client, String sharedSecret,
                                               UDPProcessingEntry udpEntry) {
    // Checks run in order: a required but absent attribute, then the signature over the received
    // bytes, then Proxy-State without Message-Authenticator. Any failure drops the packet without
    // a reply.
    if(saAccessRequest.isAuthEAPFamily()) {
      return true;
    }

    if(client.isRequireMessageAuthenticator() && !saAccessRequest.containsMessageAuthenticator()){
      logger.error("Radius Client [" + client.getName() + "] requires Message-Authenticator attribute but it "
          + "is not present in the Access-Request packet. Discarding silently.");
      return false;
    }

    DatagramPacket datagramPacket = udpEntry.getPacketIn();
    byte[] bytes = Arrays.copyOfRange(datagramPacket.getData(), 0, datagramPacket.getLength());
    // Only the received length is checked, and a bad signature is dropped here without a log line.
    if(!saAccessRequest.hasValidMessageAuthenticator(bytes, sharedSecret)) {
      return false;
    }

    if(client.isLimitProxyState() && saAccessRequest.containsProxyStateWithoutMessageAuthenticator()) {
      logger.error("Radius Client [" + client.getName() + "] request " +
          "contains Proxy-State attributes without a Message-Authenticator attribute. Discarding silently.");
      return false;
    }
    return true;
  }

  private boolean sendAccessRejectOnBrokenAccessRequest(RadiusSession session) throws Exception {
    try {
      session.validate();
    } catch(RuntimeException validationException) {
      // The reject step is set first. An EAP request with a blank password then gets a password
      // challenge, and any other request moves on with the validation message.
      session.setRejectAsAuthStep();
      if(session.isEapRequestType() && StringUtils.isBlank(getRadiusPassword())) {
        session.getRadiusResponseHandler().sendChallengeRadiusResponse(RadiusState.PASSWORD_CHALLENGE, session);
      } else {
        session.toNextState(validationException.getMessage());
      }
      // True makes process return at once.
      return true;
    }

    return false;
  }

  private void logPacketInfo(RadiusLibFacade.AttributesContainer req, String nasIP, String sourceIP) {
    logger.trace("Received packet from " + nasIP + "(" + sourceIP + ") with ID: " +
        req.getRadiusPacket().getPacketIdentifier());
    logger.trace("Authenticator: " + Base64.encodeBase64String(req.getRadiusPacket().getAuthenticator()));
    Map<String, ?> attrs = req.getAttributes();
    for (Map.Entry<String, ?> entry : attrs.entrySet()) {
      String key = entry.getKey();
      if (key.equals("User-Password")) {
        // Each attribute value is a list. Only the first User-Password is shown, with each
        // character of its decoded text except line breaks replaced by "*".
        String hexPassword = ((LinkedList<RadiusAttribute>) entry.getValue()).getFirst().getAttributeValue();
        logger.trace(key + " --- [User-Password: " + ParserUtils.fromHex(hexPassword).replaceAll(".", "*") + "]");
      } else if (Arrays.asList("CHAP-Password",
          "CHAP-Challenge",
          "MS-CHAP-Challenge",
          "MS-CHAP2-Response",
          "EAP-Message",
          "Message-Authenticator").contains(key)) {
        logger.trace(key + " --- [Hidden value]");
      } else {
        logger.trace(key + " --- " + entry.getValue());
      }
    }
  }

  public void sendAccessReject(String msg, RadiusSession session) throws Exception {
    UDPRequestEntry udpRequestEntry = session.getUDPRequest();
    // IPsec requests get a challenge ending in CANCEL_OVER instead of Access-Reject, and
    // markIPSecReject is called on the session. A message "x" gives "x \n" followed by
    // CANCEL_OVER, and a null message gives just CANCEL_OVER.
    if (udpRequestEntry != null && udpRequestEntry.getAttributesContainer().isIPSecRequest()) {
      session.markIPSecReject();
      session.getRadiusResponseHandler().sendChallengeRadiusResponse((msg == null ? "" : msg + " \n") +
              RadiusState.CANCEL_OVER, session);
    } else {
      session.getRadiusResponseHandler().sendRejectRadiusResponse(msg, session);
    }
  }

  public String getRadiusPassword() {
    return radiusPassword;
  }

  public void setRadiusPassword(String radiusPassword) {
    this.radiusPassword = radiusPassword;
  }

  public void cleanPassword() {
    // This sets an empty string, not null, which StringUtils.isBlank in the validation path also
    // treats as blank.
    this.radiusPassword = "";
  }
}
