package com.branonor.radius.core;

import com.branonor.eap.misc.RadiusCallbackStatus;
import com.branonor.eap.session.EAPSession;
import com.branonor.radius.core.processors.UDPRadiusProcessorsList;
import com.branonor.radius.server.SAAccessRequest;
import com.branonor.radius.server.SARadiusPacket;
import com.branonor.radius.server.SARadiusServer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.tinyradius.attribute.RadiusAttribute;
import org.tinyradius.attribute.VendorSpecificAttribute;
import org.tinyradius.dictionary.AttributeType;
import org.tinyradius.dictionary.Dictionary;
import org.tinyradius.packet.AccessRequest;
import org.tinyradius.packet.RadiusPacket;
import org.tinyradius.util.RadiusException;

/**
 * The type Radius lib facade.
 */
public class RadiusLibFacade {
    private static final Logger logger = LoggerFactory.getLogger(RadiusLibFacade.class);
    private static final int WAITING_FOR_RUNNING_MAX_ATTEMPTS = 10;

    /**
     * The interface Attributes container.
     */
    public interface AttributesContainer {
        /**
         * Gets attributes.
         *
         * @return the attributes
         */
        MultiValueMap<String,?> getAttributes();

        /**
         * Gets nas ip address.
         *
         * @return the nAS ip address
         */
        String getNASIPAddress();

        /**
         * Gets end user ip address.
         *
         * @param ipRadiusAttribute the ip radius attribute
         * @return the end user ip address
         */
        String getEndUserIPAddress(String ipRadiusAttribute);

        /**
         * Get user name.
         *
         * @return user name.
         */
        String getUserName();

        /**
         * Gets state attribute.
         *
         * @return the state attribute
         */
        byte[] getStateAttribute();

        /**
         * Gets password.
         *
         * @param sharedSecret the shared secret
         * @return the password
         */
        String getPassword(String sharedSecret);

        /**
         * Is ip sec request boolean.
         *
         * @return the boolean
         */
        boolean isIPSecRequest();

        /**
         * Gets radius packet.
         *
         * @return the radius packet
         */
        SAAccessRequest getRadiusPacket();

        /**
         * Clear eap session if any.
         *
         * @param user the user
         */
        void clearEapSessionIfAny(String user);

    }

    /**
     * The type Attributes container.
     */
    public static class AttributesContainerImpl implements AttributesContainer {
        private SAAccessRequest packet;
        private MultiValueMap<String,RadiusAttribute> attributes = null;
        private InetSocketAddress remoteAddress;

        /**
         * Instantiates a new Attributes container.
         *
         * @param packet the packet
         */
        public AttributesContainerImpl(SAAccessRequest packet) {
            this.packet = packet;
            // Builds the name-keyed attribute map eagerly, so the getters below can read the
            // attributes field directly without a null check.
            getAttributes();
        }

        /**
         * Instantiates a new Attributes container.
         *
         * @param packet        the packet
         * @param iSocketAddrOfClient the socket address of client
         */
        public AttributesContainerImpl(SAAccessRequest packet, InetSocketAddress iSocketAddrOfClient) {
            this(packet);
            remoteAddress = iSocketAddrOfClient;
        }

        @Override
        public MultiValueMap<String,?> getAttributes() {
            // The map is built once per container and cached; later changes to the packet's
            // attribute list are not reflected in it.
            if (attributes != null) {
                return attributes;
            }

            Dictionary dict = packet.getDictionary();
            attributes = new LinkedMultiValueMap<>();
            // Attributes are keyed by dictionary name, for example "User-Name". A code the
            // dictionary does not know is keyed by its decimal text instead, for example "26".
            // Repeated attributes keep their arrival order under one key.
            for (Object ra : packet.getAttributes()) {
                int type = ((RadiusAttribute) ra).getAttributeType();
                AttributeType at = dict.getAttributeTypeByCode(type);
                if (at != null) {
                    attributes.add(at.getName(), (RadiusAttribute) ra);
                } else {
                    attributes.add(String.valueOf(type), (RadiusAttribute) ra );
                }
            }
            return attributes;
        }

        @Override
        public String getNASIPAddress() {
            String result = null;
            // Returns null when the request has no NAS-IP-Address; only the first occurrence is
            // used.
            RadiusAttribute nasIPObj = attributes.getFirst("NAS-IP-Address");
            if (nasIPObj != null) {
                result = nasIPObj.getAttributeValue();
            }
            return result;
        }

        @Override
        public String getUserName() {
            RadiusAttribute name = attributes.getFirst("User-Name");
            if (name != null) {
                String userName = name.getAttributeValue();
                // UPN conversion applies only when it is enabled in the configuration. The prefix
                // is split off at the first backslash, or at the first forward slash when there is
                // no backslash. For example, "CORP\\jdoe" becomes "jdoe@" followed by the suffix
                // configured for "CORP". A name with no separator is returned unchanged.
                if (ServerConfig.getInstance().userNameUPNSuffixConversionIsEnabled() &&
                    userName != null) {
                    int spos = userName.indexOf('\\');
                    if (spos == -1) {
                        spos = userName.indexOf('/');
                    }
                    if (spos != -1) {
                        String updatedUserName = userName.substring(spos + 1) + "@" +
                            ServerConfig.getInstance().getUPNSuffix(userName.substring(0,spos));
                        logger.debug("Getting username: " + name + " [" + updatedUserName + "]");
                        // Rewrites the User-Name attribute in the packet itself, so later readers
                        // of the packet see the converted name. A second call finds no separator
                        // and returns the converted name as it is.
                        name.setAttributeValue(updatedUserName);
                        return updatedUserName;
                    }
                }
                return userName;
            }
            return null;
        }

        @Override
        public byte[] getStateAttribute() {
            RadiusAttribute state = attributes.getFirst("State");
            return state == null ? null : state.getAttributeData();
        }

        @Override
        public String getPassword(String sharedSecret) {
            String pwd = ((AccessRequest) packet).getUserPassword();
            // A missing User-Password is replaced with a fixed non-null placeholder, so callers
            // never receive null. The sharedSecret argument is not used here.
            return pwd == null ? "missingPasswordNoMatchingNeverNada" : pwd;
        }

        @Override
        public boolean isIPSecRequest() {
            boolean result = false;

            // Only the first Service-Type counts, and it is compared by its value name. Any other
            // value, or no Service-Type at all, yields false.
            List<RadiusAttribute> serviceTypes = (List<RadiusAttribute>)attributes.get("Service-Type");
            if (serviceTypes != null && serviceTypes.size() > 0 &&
                "Framed-User".equals(serviceTypes.get(0).getAttributeValue())) {
                result = true;
            }
            return result;
        }

        @Override
        public SAAccessRequest getRadiusPacket() {
            return packet;
        }

        /**
         * Gets remote address.
         *
         * @return the remote address
         */
        public InetSocketAddress getRemoteAddress() {
            // Null when the container was built with the single-argument constructor.
            return remoteAddress;
        }

        @Override
        public String getEndUserIPAddress(String ipRadiusAttribute) {
            // The named attribute wins when it holds a valid IP. Otherwise the first
            // Vendor-Specific attribute is tried. Null is returned when neither gives a valid IP.
            String result = null;
            if (ipRadiusAttribute != null) {
                RadiusAttribute nasIPObj =
                    attributes.getFirst(ipRadiusAttribute);
                // check the standard client-IP attribute for a valid IP address
                if (nasIPObj != null) {
                    String str = nasIPObj.getAttributeValue();
                    if (IpConverterHelper.isIPformat(str)) {
                        result = str;
                    }
                }
            }

            // check for a valid Palo Alto source IP address header and if found, use as IP address
            if (result == null) {
                VendorSpecificAttribute vsAttr =
                    (VendorSpecificAttribute) getAttributes().getFirst("Vendor-Specific");
                if (vsAttr != null) {
                    // Only the first Vendor-Specific attribute is examined, and only when its
                    // vendor id matches. Vendor attributes that come after it are ignored.
                    if (vsAttr.getVendorId() == 25461) {
                        // A missing or malformed sub-attribute is logged at trace level and leaves
                        // the result null, so it never aborts the request.
                        try {
                            RadiusAttribute paIP = vsAttr.getSubAttribute("PaloAlto-Client-Source-IP");
                            if (paIP != null) {
                                String paIPStr = paIP.getAttributeValue();
                                if (IpConverterHelper.isIPformat(paIPStr)) {
                                    result = paIPStr;
                                }
                            }
                        } catch (Exception e) {
                            //no value or invalid
                            logger.trace("Invalid PaloAlto client source IP received", e);
                        }
                    }
                }
            }
            return result;
        }

        @Override
        public void clearEapSessionIfAny(String user) {
            // Only EAP-family requests have an EAP session to clear. The key is built from the
            // remote address, so this relies on the two-argument constructor.
            if (packet.isAuthEAPFamily()) {
                clearEapSession(remoteAddress, user);
            }
        }
    }

    /**
     * Gets attribute container.
     *
     * @param packet the packet
     * @return the attribute container
     */
    public static AttributesContainer getAttributeContainer(DatagramPacket packet) {
        try {
            // Parse failures are rethrown unchecked, so callers cannot tell a malformed datagram
            // from other runtime errors by exception type alone. The cast assumes the server
            // builds SAAccessRequest instances.
            SAAccessRequest request =
                (SAAccessRequest) radiusServer.makeRadiusPacket(packet);
            InetSocketAddress remoteAddress = new InetSocketAddress(packet.getAddress(), packet.getPort());
            return new AttributesContainerImpl(request, remoteAddress);
        } catch (IOException | RadiusException e) {
            throw new RuntimeException("Radius package parse error", e);
        }
    }

    /**
     * Gets attributes.
     *
     * @param packet the packet
     * @return the attributes
     */
    @SuppressWarnings("unchecked")
    public static List getAttributes(DatagramPacket packet) {
        try {
            // Parses the datagram again on every call; nothing is cached here.
            return
                radiusServer.makeRadiusPacket(packet).getAttributes();
        } catch (IOException | RadiusException e) {
            throw new RuntimeException("Radius package parse error", e);
        }
    }

    /**
     * Perform PEAP
     *
     * @param udpRequestEntry  the udp request entry
     * @param challengeMessage the challenge message
     * @param session          the session
     * @return radius response
     */
    private static RadiusPacket performPeap(UDPRequestEntry udpRequestEntry,
        String challengeMessage, RadiusSession session) throws RadiusException {
        AttributesContainer cont = udpRequestEntry.getAttributesContainer();
        InetSocketAddress remoteAddress =
            ((AttributesContainerImpl) cont).getRemoteAddress();
        AccessRequest request = (AccessRequest) cont.getRadiusPacket();
        // The EAP server builds the reply from the deferred PEAP message. The EAP supplementary
        // attributes are then added, with the session id passed as the final argument.
        RadiusPacket result =
            radiusServer.accessRequestReceivedImpl(request, remoteAddress, challengeMessage,
                    udpRequestEntry.getSharedSecret());
        radiusServer.addSupplementaryEAPAttributes(udpRequestEntry.getSharedSecret(),
            "Enter the passcode", result, cont.getRadiusPacket(), session.getId().toString());
        return result;
    }

    /**
     * Send radius response
     * @param msg the message
     * @param res the response
     * @param session session
     * @throws Exception exception
     */
    private static void sendRadiusResponse(String msg, final RadiusPacket res, final RadiusSession session) throws Exception {
        sendRadiusResponse(msg, res, session, true);
    }

    /**
     * Send radius response
     * @param msg the message
     * @param res the response
     * @param session session
     * @param acceptRejectFinal whether this is the final accept/reject response
     * @throws Exception
     */
    private static void sendRadiusResponse(String msg, final RadiusPacket res,
                                           final RadiusSession session, boolean acceptRejectFinal) throws Exception {
        // A null response is treated as a duplicate and nothing is sent. The session is left
        // untouched, so it is neither invalidated nor audited.
        if (res == null) {
            logger.debug("Ignored duplicate packet");
            return;
        }
        UDPRequestEntry udpRequestEntry = session.getUDPRequest();
        String secret = udpRequestEntry.getSharedSecret();
        @SuppressWarnings("resource")
        RadiusLibFacade.AttributesContainerImpl cont = (RadiusLibFacade.AttributesContainerImpl) udpRequestEntry.getAttributesContainer();
        SAAccessRequest request = cont.getRadiusPacket();
        if (logger.isTraceEnabled()) {
            logger.trace("sending response: " + res + "; --- to:" + cont.getRemoteAddress());
        } else {
            logger.debug("sending response: id=" + res.getPacketIdentifier() + " type=" + res.getPacketTypeName());
        }
        // The authenticator must be set on the response before it is serialized into the datagram.
        // It is computed from the shared secret and the request authenticator.
        SARadiusPacket.createAndSetHMACAuthenticator(secret, request.getAuthenticator(), res);
        DatagramPacket packetOut = radiusServer.makeDatagramPacket(res, secret, cont.getRemoteAddress().getAddress(),
            cont.getRemoteAddress().getPort(), request);
        udpRequestEntry.getServerSocket().send(packetOut);

        int packetType = res.getPacketType();

        // Challenges keep the session alive, and so do non-final accepts. Every other sent
        // response ends the session and clears the EAP state, and the result is written to the
        // audit log. A final accept is logged as granted; anything else is logged as denied.
        if (packetType != RadiusPacket.ACCESS_CHALLENGE &&
            acceptRejectFinal) {
            session.invalidate();
            clearEapSession(udpRequestEntry.getSocketAddress(), session.getUser());
            if (res.getPacketType() == RadiusPacket.ACCESS_ACCEPT) {
                Application.auditLog("Granted access to user: " + session.getUser() +
                    "; " + session.getAdditionalLogInfo());
            } else {
                Application.auditLog("Denied access request by user: " + session.getUser() +
                    "; " + session.getAdditionalLogInfo());
            }
        }
    }

    /**
     * Clear eap session
     *
     * @param iSocketAddress the radius client socket address
     * @param user       the user
     */
    private static void clearEapSession(InetSocketAddress iSocketAddress, String user) {
        radiusServer.clearEapSession(iSocketAddress.getAddress().toString() + "/" + user);
    }

    /**
     * Creates radius response
     * @param msg message
     * @param session session
     * @param type radius type
     * @param udpRequestEntry udpRequest entry
     * @return RadiusPacket
     * @throws RadiusException
     */
    private static RadiusPacket createRadiusResponse(final String msg, RadiusSession session,
                                                           int type, UDPRequestEntry udpRequestEntry) throws RadiusException {
        RadiusPacket rp;
        SAAccessRequest accessRequest = udpRequestEntry.getAttributesContainer().getRadiusPacket();

        // For EAP requests the message is deferred and stored on the session. The response then
        // goes through the PEAP path rather than a plain RADIUS packet, and the type argument is
        // ignored.
        if (session.isEapRequestType()) {
            // defer sending PEAP until final EAP response.
            if (msg != null) {
                // set the peap response message...except null - since null at this point will initiate a
                // peap exchange and return null.
                session.setPeapResponse(msg);
            }
            if (!session.isInPeapExchange()) {
                session.startPeapExchanges();
            }
            rp = performPeap(udpRequestEntry, session.getPeapResponse(), session);
        } else {
            // send the radius response.
            SARadiusPacket packet =
                new SARadiusPacket(type, accessRequest.getPacketIdentifier());
            Dictionary dict = accessRequest.getDictionary();

            // Get the attribute type for "state" attribute
            AttributeType stateT = dict.getAttributeTypeByName("State");
            // Create new attribute
            RadiusAttribute attribute =
                new RadiusAttribute(stateT.getTypeCode(), session.getId().toString().getBytes(StandardCharsets.UTF_8));

            packet.addAttribute(attribute); //add the state

            // add proxy states to the response list
            //TODO: need refactoring:  found unsafe cast to java.util.List
            @SuppressWarnings("unchecked")
            List proxyStates = (List) udpRequestEntry.getAttributesContainer().getAttributes().get("Proxy-State");
            // Proxy-State attributes are copied in request order. RADIUS proxies rely on getting
            // these back unchanged.
            if (proxyStates != null && proxyStates.size() > 0) {
                for (Object one : proxyStates) {
                    packet.addAttribute((RadiusAttribute) one);
                }
            }

            if (StringUtils.isNotBlank(msg)) {
                packet.addAttribute("Reply-Message", msg);
            }

            // This is true whenever the configured prompt is non-null. The Prompt attribute is
            // added only to challenges.
            boolean echoPrompt = Optional.ofNullable(ServerConfig.getInstance().getEchoPrompt()).isPresent();
            if (type == RadiusPacket.ACCESS_CHALLENGE && echoPrompt) {
                packet.addAttribute("Prompt", ServerConfig.getInstance().getEchoPrompt());
            }
            rp = packet;
        }
        return rp;
    }

    /**
     * Sends accept radius response.
     *
     * @param msg     the message
     * @param session session
     * @throws Exception the exception
     */
    @SuppressWarnings("squid:S2221")
    static void sendAcceptRadiusResponse(String msg, RadiusSession session)
        throws Exception {
        UDPRequestEntry udpRequestEntry = session.getUDPRequest();
        SAAccessRequest accessRequest = udpRequestEntry.getAttributesContainer()
            .getRadiusPacket();
        Dictionary dict = accessRequest.getDictionary();

        RadiusClient client = RadiusClientManager.getInstance().getClient(session.getIp());
        // The response is built before any accept attributes are added, so the attributes from the
        // loops below end up in this packet.
        RadiusPacket rp = createRadiusResponse(msg, session, RadiusPacket.ACCESS_ACCEPT, udpRequestEntry);

        // Standard attributes are processed first, then vendor attributes. If any attribute is
        // unsupported, a reject has already been sent and this method returns without sending the
        // accept.
        for (AcceptAttribute one : client.getCopyOfAcceptStandardAttributes()) {
            if (addAcceptAttribute(one, dict, session, udpRequestEntry, rp)) return;
        }
        for (AcceptVendorAttribute one : client.getCopyOfAllAcceptVendorAttributes()) {
            if (addAcceptAttribute(one, dict, session, udpRequestEntry, rp)) return;
        }

        //magic emv authflow stack - NonFinal access-accept, muo will be conducted and final access-accept will be sent later
        if(session.getAuthFlow() == AuthFlow.PASSWORDTOTP){
            sendRadiusResponse(msg, rp, session, false);
        }else {
            sendRadiusResponse(msg, rp, session);
            // Final access-accept. Set history of login.
            String endIp = session.getEndUserIp();
            // Access history is recorded only when the end-user IP is known.
            if (endIp != null) {
                session.getApiAccess().updateAccessHistory(session.getUser(), endIp);
            }
            session.saveLast2FAOptions();
        }
    }

    /**
     * Add standard radius, idp or vendor attribute to message
     * @param aAttr attribute
     * @param dict dictionary
     * @param session radius session
     * @param udpRequestEntry entry
     * @param rp radius response
     * @return true if addAttribute failed
     * @throws Exception exception
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static boolean addAcceptAttribute(AcceptAttribute aAttr, Dictionary dict, RadiusSession session,
                                              UDPRequestEntry udpRequestEntry, RadiusPacket rp) throws Exception {
        // When init fails, a reject is sent right away and true stops the caller, so one
        // unsupported attribute rejects the whole login.
        if (aAttr.init(dict)) {
            if (aAttr.isStaticValue()) {
                // For a static attribute, the configured field name is itself the value.
                rp.addAttribute(aAttr.createAttribute(aAttr.getIdpFieldName()));
            } else {
                Object prop = session.getOneUserProperty(aAttr.getIdpFieldName()); //TODO: do split if starts with $ else direct
                if (prop != null) {
                    // A list property adds one attribute per element. For a map property, its
                    // "value" entry is used when present; otherwise the map itself is passed.
                    if (prop instanceof List) {
                        for (Object one : (List) prop) {
                            RadiusAttribute attribute;
                            attribute = aAttr.createAttribute(one);
                            rp.addAttribute(attribute);
                        }
                    } else {
                        if (prop instanceof Map) {
                            Object value = ((Map) prop).get("value");
                            if (value != null) {
                                prop = value;
                            }
                        }
                        RadiusAttribute attribute = aAttr.createAttribute(prop);
                        rp.addAttribute(attribute);
                    }
                }
            }
        } else {
            String msg = "Attribute : '" + aAttr + "' is not supported";
            logger.error(msg + ". Rejecting auth request for user: " + session.getUser());
            sendRejectRadiusResponse(msg, session);
            return true;
        }
        return false;
    }

    /**
     * Sends reject radius response.
     *
     * @param msg     the message
     * @param session sessions
     * @throws Exception the exception
     */
    static void sendRejectRadiusResponse(String msg, RadiusSession session)
        throws Exception {
        //Move server error messages to the debug log, send a user-friendly error instead..
        if ((msg != null) && (msg.indexOf("CA server:") != -1)) {
            int sep = msg.indexOf("-- ");
            if (sep != -1) {
                msg = msg.substring(sep + 3);
            }
        }
        sendRadiusResponse(msg, createRadiusResponse(msg, session, RadiusPacket.ACCESS_REJECT, session.getUDPRequest()), session);
    }

    /**
     * send radius challenge to user
     * @param msg message
     * @param session session
     * @throws Exception
     */
    static void sendChallengeRadiusResponse(String msg, RadiusSession session)
            throws Exception {
        // The default acceptRejectFinal of true is safe here, because a challenge never ends the
        // session.
        sendRadiusResponse(msg, createRadiusResponse(msg, session, RadiusPacket.ACCESS_CHALLENGE, session.getUDPRequest()), session);
    }

    @SuppressWarnings({"squid:S1117", "squid:S00100"})
    private static UDPRadiusProcessorsList UDP_PROCESSORS =
            new UDPRadiusProcessorsList();

    private static final int UDP_PROCESSORS_DEFAULT_SIZE = 50;
    private static final int UDP_PROCESSORS_MAX_SIZE = 1000;

    /**
     * The type Abstract processor.
     */
    public static abstract class AbstractProcessor extends Thread {
        /**
         * Volatile, so that setActive(false) from another thread stops the loop. The current
         * process() call still finishes first.
         */
        private volatile boolean active = false;

        /**
         * Gets active.
         *
         * @return the active
         */
        public boolean getActive() {
            return active;
        }

        @Override
        public void run() {
            while (active) {
                try {
                    // Exceptions are logged and the loop goes on, so one bad request does not stop
                    // the thread. The MDC is cleared every iteration so logging context does not
                    // leak into the next request.
                    process();
                } catch (Exception e) {
                    logger.error("Failed to process request", e);
                } finally {
                    MDC.clear();
                }
            }
        }

        /**
         * Process.
         *
         * @throws Exception the exception
         */
        public abstract void process() throws Exception;

        /**
         * Sets active.
         *
         * @param b the b
         */
        public void setActive(boolean b) {
            active = b;
        }

        /**
         * Checks whether the packet is duplicate. Does not check if processing
         * entry is response.
         * @param entry udp processing entry
         * @return true if duplicate
         */
        public boolean isPacketDuplicate(UDPProcessingEntry entry) {
            // Responses are never treated as duplicates. Any other entry must be a UDPRequestEntry
            // whose container carries a remote address.
            if (entry.isResponse()) return false;

            @SuppressWarnings("resource")
            AttributesContainer cont = ((UDPRequestEntry)entry).getAttributesContainer();
            InetSocketAddress remoteAddress =
                ((AttributesContainerImpl) cont).getRemoteAddress();
            AccessRequest request = (AccessRequest) cont.getRadiusPacket();
            return radiusServer.isPacketDuplicate(request, remoteAddress);
        }
    }

    /**
     * The type Abstract udp listener.
     */
    public abstract static class AbstractUDPListener extends Thread {
        /**
         * Set configuration.
         *
         * @param configuration the configuration
         */
        protected abstract void setConfiguration(Map<String, String> configuration);

        /**
         * Gets active.
         *
         * @return the active
         */
        public abstract boolean getActive();

        /**
         * Sets active.
         *
         * @param active the active
         */
        public abstract void setActive(boolean active);

        /**
         * Init.
         */
        public void init() {
            // The values are configuration key names, not the settings themselves; the subclass
            // resolves them.
            Map<String, String> configP = new HashMap<>();
            configP.put("port", "radius.authport");
            configP.put("sharedSecret", "radius.shared_secret");
            setConfiguration(configP);
        }
    }

    /**
     * Refresh processors
     * @throws InterruptedException
     */
    private static void refreshProcessors() throws InterruptedException {
        // The old pool is stopped before the new one starts. The new size comes from the
        // configuration, bounded by the default of 50 and the maximum of 1000.
        UDP_PROCESSORS.stop();
        UDP_PROCESSORS.start(ServerConfig.getInstance().obtainUdpRadiusProcessorsSizeOrDefault(
                UDP_PROCESSORS_DEFAULT_SIZE, UDP_PROCESSORS_MAX_SIZE));
    }

    /**
     * The Radius server.
     */
    @SuppressWarnings({"squid:S1848", "squid:S1117", "squid:S00100"})
    private static SARadiusServer radiusServer = null;

    /**
     * Gets radius server.
     *
     * @return the radius server
     */
    public static SARadiusServer getRadiusServer() {
        return radiusServer;
    }

    /**
     * Stop radius server
     */
    public static synchronized void stopRadiusServer() {
        logger.info("Stopping radius server");
        // The socket is closed before the server is stopped. It is closed even when no server is
        // running.
        ServerConfig.getInstance().closeServerSocket();
        if (radiusServer != null && radiusServer.isRunning()) {
            radiusServer.stop();
        }
    }

    /**
     * Restart radius server
     * @throws Exception exception
     */
    public static synchronized void restartRadiusServer() throws Exception {
        logger.info("Restarting radius server");
        // Restart order matters: first stop, then rebuild the processors, then create the server,
        // set the port, refresh the socket and start. The server object is replaced on every
        // restart.
        stopRadiusServer();
        refreshProcessors();
        radiusServer = new SARadiusServer() {
            @Override
            protected RadiusCallbackStatus processPeapGTC(String userId,
                AccessRequest accessRequest,
                InetSocketAddress clientSocketAddress, String decoded, EAPSession eapSession) {
                String clientAddress = clientSocketAddress.getAddress().toString();
                if (clientAddress.startsWith("/")) clientAddress = clientAddress.substring(1);
                userId = userId.substring(userId.lastIndexOf('/') + 1);
                final RadiusSession session =
                    SessionManager.lookupSessionMapping(clientAddress, userId);
                if (session == null) {
                    return RadiusCallbackStatus.STATUS_FAILURE;
                }

                // The EAP handler is switched in only while the state transition runs, so
                // responses are captured rather than sent, and then the default handler is
                // restored, also when an exception occurs.
                session.setRadiusResponseHandler(RadiusSession.EAP_RADIUS_RESPONSE_HANDLER);
                try {
                    session.getAuthStep().toNextState(session, new UDPRadiusProcessor(decoded));
                } catch (Exception e) {
                    logger.error("Error processing states", e);
                    session.setRadiusResponseHandler(RadiusSession.DEFAULT_RADIUS_RESPONSE_HANDLER);
                    return RadiusCallbackStatus.STATUS_FAILURE;
                }
                session.setRadiusResponseHandler(RadiusSession.DEFAULT_RADIUS_RESPONSE_HANDLER);
                session.setPeapResponse(RadiusSession.EAP_RADIUS_RESPONSE_HANDLER.getMessage());
                return RadiusSession.EAP_RADIUS_RESPONSE_HANDLER.getCallbackStatus();
            }
        };
        radiusServer.setAuthPort(ServerConfig.getInstance().getRadiusSetting().getInetPort());
        ServerConfig.getInstance().refreshServerSocket();
        radiusServer.start(true, false);

        int attempts = 0;
        // Polls every 500 ms. After more than 10 failed checks, about 5.5 seconds, the restart is
        // abandoned with an exception.
        while (!radiusServer.isRunning()) {
            logger.info("Not running yet");
            Thread.sleep(500);
            if (++attempts > WAITING_FOR_RUNNING_MAX_ATTEMPTS) {
                throw new RuntimeException("Unable to restart Radius Server.");
            }
        }
        logger.info("Radius server restarted");
    }

    /**
     * Returns true if radius server is running
     * @return true if running
     */
    public static boolean isRunning() {
        // A server that has never been started is not running.
        return radiusServer != null && radiusServer.isRunning();
    }
}
