/*
 * Takes one queued entry per process() call, skipping duplicates, and routes it. Proxy responses
 * other than Access-Accept are relayed unchanged. Requests are forwarded when the server is a
 * proxy. Requests and accepted proxy replies otherwise go through local authentication. That path
 * extracts the user name, the NAS and source IPs and a UUID session id from the State attribute.
 * It then finds the client, checks the Message-Authenticator, gets or creates a RadiusSession, and
 * drives it through reject, challenge, validation, API setup and the auth step's next state.
 * radiusPassword is instance state rewritten per packet and read back through getRadiusPassword.
 * Exceptions after session setup become an Access-Reject, or a challenge for IPSec requests.
 */
package com.branonor.radius.core;

import com.branonor.radius.server.SAAccessRequest;
import com.branonor.radius.util.ParserUtils;

import java.net.DatagramPacket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tinyradius.attribute.RadiusAttribute;

/**
 * This is the radius request processor, It deals with the password based logic
 * 
 */
public class UDPRadiusProcessor extends RadiusLibFacade.AbstractProcessor {

    private static final Logger logger = LoggerFactory.getLogger(UDPRadiusProcessor.class);
    private String radiusPassword;
    
    /**
     * Used for the proxy check and for forwarding; the no-argument and one-argument constructors
     * take the shared instance.
     */
    private ServerConfig serverConfig;

    public UDPRadiusProcessor() {
       // Starts with a null password until process() sets one for each packet.
       this(null);
    }

    public UDPRadiusProcessor(String password) {
        radiusPassword = password;
        serverConfig = ServerConfig.getInstance();
    }

    public  UDPRadiusProcessor(String password, ServerConfig serverConfig) {
        this.serverConfig = serverConfig;
        this.radiusPassword = password;
    }

    /**
     * Source of entries for process(); an InterruptedException from here ends the call without
     * handling any packet.
     */
    protected UDPProcessingEntry nextUDPRequestEntry() throws InterruptedException {
        return UDPRequestEntry.takeRequestEntry();
    }

    /**
     * Packet processing
     */
    @Override
    public void process() throws Exception {
        UDPProcessingEntry udpEntry;
        try {
            // Duplicates are discarded here without any reply, and the loop keeps taking entries
            // until a new one arrives.
            do {
                udpEntry = nextUDPRequestEntry();
            } while (isPacketDuplicate(udpEntry));
        } catch (InterruptedException e) {
            // An interrupt after deactivation is expected during shutdown, so it is not logged.
            if (this.getActive()) {
                logger.warn("UDP processor interrupted: " + e.getMessage());
            }
            return;
        }
        DatagramPacket successProxyReply = null;
        UDPRequestEntry udpRequestEntry;
        if (udpEntry.isResponse()) {
            // A relayed non-accept reply returns before any session or client lookup takes place.
            if (!udpEntry.isAccessAccept()) {// proxy case: we do not handle reject here
                DatagramPacket proxyReply = udpEntry.getPacketIn();
                ServerConfig.getInstance().getServerSocket().send(new DatagramPacket(proxyReply.getData(),
                        proxyReply.getLength(), udpEntry.getSocketAddress()));
                return;
            }
            successProxyReply = udpEntry.getPacketIn();
            // An accepted proxy reply is kept for the session, and processing continues with the
            // original request it answers.
            udpRequestEntry = ((UDPResponseEntry) udpEntry).getUdpRequestEntry();
        } else {
            udpRequestEntry = (UDPRequestEntry) udpEntry;
            if (serverConfig.isProxy()) {
                // In proxy mode the request is forwarded with a listener for the response, and no
                // local session is touched.
                serverConfig.processProxyRequest(udpRequestEntry, new UDPProcessingProxyResponseListener());
                return;
            }
        }
        // extract the source and dest IP of the request
        RadiusLibFacade.AttributesContainer req = udpRequestEntry.getAttributesContainer();
        SAAccessRequest saAccessRequest = req.getRadiusPacket();
        String userName = req.getUserName();
        if (userName == null)
            userName = "";
        String nasIP = udpRequestEntry.getNASIPAddressWithoutSlash();
        String sourceIP = udpRequestEntry.getSourceIPAddressWithoutSlash();
        if(logger.isTraceEnabled()){
            logPacketInfo(req, nasIP, sourceIP);
        }

        // Check whether we have a session
        byte[] stateAttr = req.getStateAttribute();
        String sessionId = null;
        if (stateAttr != null) {
            // State bytes are read as UTF-8 text before any EAP tab split or UUID check.
            sessionId = new String(stateAttr, StandardCharsets.UTF_8);
            if (saAccessRequest.isAuthEAPFamily()) {
                // EAP State values carry the session id before a tab; a value without a tab is
                // taken whole.
                sessionId = StringUtils.substringBefore(sessionId, "\t");
            }
        } else {
            // if State attribute is not present, clear eap TLS session with the same user
            req.clearEapSessionIfAny(userName);
        }
        if (sessionId != null) {
            try {
                /*
                 * Check that sessionId is of expected format, e.g. do not accept _ or strange characters
                 * this is to eliminate possible injection.
                 */
                UUID.fromString(sessionId);
            } catch (Exception e) {
                // Only a valid UUID is kept; e.g. "abc_1" fails parsing, so sessionId becomes null
                // and the session is looked up or created without it.
                logger.info("Generating new sessionId. State attribute("+sessionId+") cannot be parsed as UUID. ");
                logger.debug("Exception: " + e.getMessage());
                sessionId = null;
            }
        }

        // Lookup uses both the NAS-IP-Address attribute and the datagram's source IP; no match
        // means no reply at all.
        RadiusClient client = RadiusClientManager.getInstance().getClient(nasIP, sourceIP);
        if (client == null) {
            logger.error("No client configuration found for ip: " + nasIP + "(" + sourceIP + "). Discarding packet silently.");
            return;
        }
        // The Message-Authenticator check runs before the session is set up, so a rejected packet
        // neither creates nor touches a session and gets no reply.
        if (!hasValidMessageAuthenticator(saAccessRequest, client, udpRequestEntry.getSharedSecret(), udpRequestEntry)) {
            return;
        }
        RadiusSession session = SessionManager.getOrCreateSession(sessionId, userName,
                client.resolveClientAddress(nasIP, sourceIP), client.getFlow(), this, udpRequestEntry, client);

        // Set before any response is sent, because sendAccessReject reads the request back from
        // the session.
        session.setUDPRequest(udpRequestEntry);
        if (successProxyReply != null) {
            session.setSuccessProxyReply(successProxyReply);
        }
        String endUserIp = req.getEndUserIPAddress(session.getIpRadiusAttribute());
        if (endUserIp != null) {
            session.setEndUserIp(endUserIp);
        }
        // Do processing
        try {
            // Sessions that already hit the restart limit or an earlier IPSec reject get an
            // Access-Reject before any other step.
            if (session.isExceededOnRestarts() || session.isIPSecReject()) {
                // we are here if fails for some reason(starting request attr missing
                // or wrong request) N-th time and we should send Access-Reject
                session.getRadiusResponseHandler().sendRejectRadiusResponse(null, session);
                return;
            }

            if (session.isInPeapExchange()) {
                session.getRadiusResponseHandler().sendChallengeRadiusResponse(null, session);
                return;
            }

            logger.info("Auth protocol used: " + saAccessRequest.getAuthProtocol());
            if (saAccessRequest.isAuthEAPFamily()) {
                // EAP requests carry no User-Password, so the field is nulled; a failed validation
                // then leads to a PASSWORD_CHALLENGE rather than a reject.
                radiusPassword = null;
                session.setEapRequestType(true);
            } else {
                // Non-EAP passwords are decoded with the shared secret chosen for this entry by
                // the listener.
                radiusPassword = req.getPassword(udpRequestEntry.getSharedSecret());
            }

            if (sendAccessRejectOnBrokenAccessRequest(session)) {
                return;
            }

            // API access is set up only after validation passes, since a broken request returns
            // above.
            SessionManager.setupAPIAccess(session);

            // CIAM and OIDC flows skip fetching user info from the IdP.
            if (session.getAuthFlow() != AuthFlow.CIAM && session.getAuthFlow() != AuthFlow.OIDC) {
                SessionManager.updateUserInfoFromIdp(session);
            }

            saAccessRequest.addAuthenticationProtocolTo(session);

            session.getAuthStep().toNextState(session, this);

        } catch (Exception e) {
            logger.error("Radius processing error", e);
            // Any exception after session setup, e.g. from an auth step, is turned into a reject
            // carrying the exception message.
            sendAccessReject(e.getMessage(), session);
        }
    }

    private boolean hasValidMessageAuthenticator(SAAccessRequest saAccessRequest, RadiusClient client, String sharedSecret,
            UDPProcessingEntry udpEntry) {
        // EAP requests skip all three checks, including the required-attribute and Proxy-State
        // rules.
        if (saAccessRequest.isAuthEAPFamily()) {
            // EAP requests are not checked here
            return true;
        }
        if (client.isRequireMessageAuthenticator() && !saAccessRequest.containsMessageAuthenticator()) {
            logger.error("Radius Client [" + client.getName()
                    + "] requires Message-Authenticator attribute but it is not present in the Access-Request packet. "
                    + "Discarding silently.");
            return false;
        }
        DatagramPacket datagramPacket = udpEntry.getPacketIn();
        // The check runs over exactly the received bytes, not the whole buffer.
        byte[] bytes = Arrays.copyOfRange(datagramPacket.getData(), 0, datagramPacket.getLength());
        // An invalid authenticator is dropped silently, with no log from this method.
        if (!saAccessRequest.hasValidMessageAuthenticator(bytes, sharedSecret)) {
            return false;
        }
        // With limitProxyState on, Proxy-State attributes are accepted only alongside a
        // Message-Authenticator.
        if (client.isLimitProxyState() && saAccessRequest.containsProxyStateWithoutMessageAuthenticator()) {
            logger.error("Radius Client [" + client.getName()
                    + "] request contains Proxy-State attributes without a "
                    + "Message-Authenticator attribute. Discarding silently.");
            return false;
        }
        return true;
    }

    /**
     * @param session RadiusSession which is in work now.
     * @return boolean whether Access-Request was broken
     */
    private boolean sendAccessRejectOnBrokenAccessRequest(RadiusSession session) throws Exception {
        // Only RuntimeExceptions from validate count as a broken request; checked exceptions
        // propagate to process(), which rejects.
        try {
            session.validate();
            return false;
        } catch (RuntimeException validationException) {
            session.setRejectAsAuthStep();
            // When called from process() for EAP, the password is null, so a failed EAP validation
            // always gets a password challenge.
            if (session.isEapRequestType() && StringUtils.isBlank(getRadiusPassword())) {
                session.getRadiusResponseHandler().sendChallengeRadiusResponse(RadiusState.PASSWORD_CHALLENGE, session);
            } else {
                // For other requests, the reject auth step runs with the validation message.
                session.toNextState(validationException.getMessage());
            }
            return true;
        }
    }

    private void logPacketInfo(RadiusLibFacade.AttributesContainer req, String nasIP, String sourceIP) {
        logger.trace("Received packet from " + nasIP + "(" + sourceIP
                + ") with ID: " + req.getRadiusPacket().getPacketIdentifier());
        logger.trace("Authenticator: "
                + Base64.encodeBase64String(req.getRadiusPacket().getAuthenticator()));
        Map<String, ?> attrs = req.getAttributes();
        for (Map.Entry<String, ?> entry : attrs.entrySet()) {
            String key = entry.getKey();
            if (key.equals("User-Password")) {
                // The hex value is decoded and each character masked, so only the password length
                // shows in the trace.
                String hexPassword = ((RadiusAttribute)((List) entry.getValue()).get(0)).getAttributeValue();
                logger.trace(key + " --- [User-Password: "+ParserUtils.fromHex(hexPassword).replaceAll(".","*")+"]");
            } else if (Arrays.asList("CHAP-Password", "CHAP-Challenge",
                    "MS-CHAP-Challenge", "MS-CHAP2-Response", "EAP-Message", "Message-Authenticator").contains(key)) {
                // These attributes carry challenges, responses or authenticators, so their values
                // are never traced.
                logger.trace(key + " --- [Hidden value]");
            } else {
                logger.trace(key + " --- " + entry.getValue());
            }
        }
    }

    /**
     * Send Access-Reject
     * 
     * @param msg custom reject message
     * @param session {@link RadiusSession}
     */
    public void sendAccessReject(String msg, RadiusSession session) throws Exception {
        UDPRequestEntry udpRequestEntry = session.getUDPRequest();
        // For IPSec requests the session is marked and a challenge with CANCEL_OVER is sent; e.g.
        // msg "Denied" gives "Denied \n" + CANCEL_OVER, and the next request on that session gets
        // a real reject in process().
        if (udpRequestEntry != null && udpRequestEntry.getAttributesContainer().isIPSecRequest()) {
            session.markIPSecReject();
            session.getRadiusResponseHandler().sendChallengeRadiusResponse(
                    (msg == null ? "" : msg + " \n") +  RadiusState.CANCEL_OVER, session);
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
        // Sets "" rather than null; both count as blank in the EAP password check.
        radiusPassword = "";
    }
}
