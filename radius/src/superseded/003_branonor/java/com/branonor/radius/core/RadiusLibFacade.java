/*
 * Bridges the tinyradius-based server and the authentication sessions. Incoming datagrams are
 * parsed into an attribute container keyed by dictionary names, and states call the static send
 * methods to answer with Access-Accept, Access-Reject or Access-Challenge. The shared
 * SARadiusServer instance signs each reply and sends it on the request's socket. Replies that are
 * not challenges end the session, clear any EAP session and write an audit entry. The class also
 * owns the worker pool and the server lifecycle; restartRadiusServer must run before any parse or
 * send, because it is the only place radiusServer is assigned.
 */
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

public class RadiusLibFacade
{
	private static final Logger logger = LoggerFactory.getLogger(RadiusLibFacade.class);
    /**
     * Upper bound that restartRadiusServer waits for the newly started server to report readiness.
     */
    private static final long WAITING_FOR_RUNNING_TIMEOUT_MS = 5000;
	
    /**
     * Read-only view of one parsed Access-Request, giving states the user, NAS and client
     * addresses, State and password. Code in this class casts containers to
     * AttributesContainerImpl to reach the remote address, so another implementation would fail
     * there with ClassCastException.
     */
    public static interface AttributesContainer
    {
        public MultiValueMap<String, ?> getAttributes();

        public String getNASIPAddress();

        public String getEndUserIPAddress(String ipRadiusAttribute);

        public String getUserName();

        public byte[] getStateAttribute();

        public String getPassword(String sharedSecret);

        public boolean isIPSecRequest();

        public SAAccessRequest getRadiusPacket();

        /**
         * Clears EAP session, if it exists, for this packet
         *
         * @param user username for which do a cleanup
         */
        public void clearEapSessionIfAny(String user);
    }

    /**
     * Indexes the packet's attributes by dictionary name once and answers every lookup from that
     * map.
     */
    public static class AttributesContainerImpl implements AttributesContainer
    {
        private SAAccessRequest packet;
        //attributes is initialized in getAttributes method
        private MultiValueMap<String, RadiusAttribute> attributes = null;
        private InetSocketAddress remoteAddress;

        public AttributesContainerImpl(SAAccessRequest packet)
        {
            this.packet = packet;
            // Building the map here is required, because the lookup methods read the attributes
            // field directly and would otherwise find it null.
            getAttributes();
        }

        /**
         * Used for received datagrams: the address is where replies are sent and what EAP session
         * keys are built from. The one-argument constructor leaves it null.
         */
        public AttributesContainerImpl(SAAccessRequest packet, InetSocketAddress address)
        {
            this(packet);
            remoteAddress = address;
        }

        @SuppressWarnings({"rawtypes", "unchecked"})
        @Override
        public MultiValueMap<String, ?> getAttributes()
        {
            // Cached after the first call, so later changes to the packet's attribute list are not
            // reflected.
            if (this.attributes != null)
                return this.attributes;

            Dictionary dict = packet.getDictionary();
            attributes = new LinkedMultiValueMap<String, RadiusAttribute>();
            AttributeType at;
            // Attributes keep packet order under each key, and repeated attributes such as
            // Proxy-State collect in one list. Codes unknown to the dictionary are keyed by their
            // decimal number; for example, type 240 becomes "240".
            for (Object ra : packet.getAttributes())
            {
                int type = ((RadiusAttribute) ra).getAttributeType();
                if ((at = dict.getAttributeTypeByCode(type)) != null)
                    attributes.add(at.getName(), ((RadiusAttribute) ra));
                else
                    attributes.add(String.valueOf(type), (RadiusAttribute) ra);
            }
            return attributes;
        }

        @Override
        public String getNASIPAddress()
        {
            // Only the first NAS-IP-Address is used; the result is null when the request has none.
            RadiusAttribute nasIPObj = attributes.getFirst("NAS-IP-Address");
            if (null != nasIPObj)
            {
                return nasIPObj.getAttributeValue();
            }
            return null;
        }

        @Override
        public String getUserName()
        {
            RadiusAttribute name = attributes.getFirst("User-Name");
            if (null != name)
            {
                String userName = name.getAttributeValue();
                // With UPN suffix conversion on, a domain-qualified name is rewritten. For
                // "CORP\alice" the separator is at index 4, giving "alice@" plus the suffix
                // configured for "CORP". A backslash is looked for first, and a slash only if
                // there is no backslash.
                if (ServerConfig.getInstance().userNameUPNSuffixConversionIsEnabled() && userName != null)
                {
                    int spos = userName.indexOf('\\');
                    if (spos == -1)
                        spos = userName.indexOf('/');

                    if (spos != -1)
                    {
                        String updatedUserName = userName.substring(spos + 1)
                            + '@' + ServerConfig.getInstance().getUPNSuffix(userName.substring(0, spos));
                        logger.debug("Getting username: " + name + " [" + updatedUserName + "]");
                        // The attribute itself is overwritten, so every later read of User-Name,
                        // including through this method, sees the converted name.
                        name.setAttributeValue(updatedUserName);
                        return updatedUserName;
                    }
                }
                return userName;
            }
            return null;
        }

        @Override
        public byte[] getStateAttribute()
        {
            RadiusAttribute state = attributes.getFirst("State");
            // Returns raw bytes, not a string. Replies from createRadiusResponse carry the session
            // id here as UTF-8 bytes, and a RADIUS client echoes State back unchanged in its next
            // request.
            return null == state ? null : state.getAttributeData();
        }

        @Override
        public String getPassword(String sharedSecret)
        {
            // Decoding with the shared secret is left to the AccessRequest. A missing password
            // yields a fixed placeholder string instead of null, so callers get a non-null value
            // to compare.
            String pwd = ((AccessRequest) packet).getUserPassword();
            return (null == pwd) ? "missingPasswordNoMatchingNeverNada" : pwd;
        }

        @Override
        public boolean isIPSecRequest()
        {
            // Only the first Service-Type is checked, compared by its value name against
            // "Framed-User".
            List<RadiusAttribute> serviceTypes = (List<RadiusAttribute>) attributes.get("Service-Type");
            return (null != serviceTypes && serviceTypes.size() > 0
                            && "Framed-User".equals(serviceTypes.get(0).getAttributeValue()));
        }

        @Override
        public SAAccessRequest getRadiusPacket()
        {
            return packet;
        }

        public InetSocketAddress getRemoteAddress()
        {
            return remoteAddress;
        }

        @Override
        public String getEndUserIPAddress(String ipRadiusAttribute)
        {
            // Two sources are tried in order: first the named attribute if its value is an IP
            // address, then an IP sub-attribute of the first Vendor-Specific attribute with vendor
            // id 25461. A value that is present but not in IP format is skipped, so the fallback
            // still runs. The result is null when neither source yields an address.
            String result = null;
            if (ipRadiusAttribute != null)
            {
                RadiusAttribute nasIPObj = attributes.getFirst(ipRadiusAttribute);
                if (null != nasIPObj)
                {
                    String ipValue = nasIPObj.getAttributeValue();
                    if (IpConverterHelper.isIPformat(ipValue))
                    {
                        result = ipValue;
                    }
                }
            }
            if (result == null)
            {
                VendorSpecificAttribute vsAttr = (VendorSpecificAttribute) getAttributes().getFirst("Vendor-Specific");
                // 25461 is the Palo Alto Networks vendor id
                if (vsAttr != null && vsAttr.getVendorId() == 25461)
                {
                    try
                    {
                        RadiusAttribute paIP = vsAttr.getSubAttribute("PaloAlto-Client-Source-IP");
                        if (paIP != null)
                        {
                            String paIPStr = paIP.getAttributeValue();
                            if (IpConverterHelper.isIPformat(paIPStr))
                            {
                                result = paIPStr;
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        // A failing sub-attribute lookup is logged at trace level only and leaves
                        // the result null.
                        logger.trace("Invalid PaloAlto client source IP received", e);
                    }
                }
            }
            return result;
        }

        @Override
        public void clearEapSessionIfAny(String user)
        {
            // Only EAP-family requests have a server-side EAP session; for other requests this
            // method does nothing.
            if (packet.isAuthEAPFamily())
                clearEapSession(remoteAddress, user);
        }
    }

    /**
     * Turns a raw datagram into a container bound to the sender's address and port. Parse errors
     * come back as an unchecked RuntimeException that carries the cause.
     */
    public static AttributesContainer getAttributeContainer(DatagramPacket packetIn)
    {
        try
        {
            SAAccessRequest packet = (SAAccessRequest) radiusServer.makeRadiusPacket(packetIn);
            InetSocketAddress remoteAddress = new InetSocketAddress(packetIn.getAddress(), packetIn.getPort());
            return new AttributesContainerImpl(packet, remoteAddress);
        }
        catch (IOException | RadiusException ex)
        {
            throw new RuntimeException("Radius package parse error", ex);
        }
    }

    /**
     * Parses the datagram on its own, without building a container, and returns the raw attribute
     * list.
     */
    public static List getAttributes(DatagramPacket packetIn)
    {
        try
        {
            return radiusServer.makeRadiusPacket(packetIn).getAttributes();
        }
        catch (IOException | RadiusException ex)
        {
            throw new RuntimeException("Radius package parse error", ex);
        }
    }

    /**
     * For EAP sessions the reply comes from the server's EAP handling, fed with the given message
     * and the request's secret. It is then given extra EAP attributes, with a fixed passcode
     * prompt and the session id passed in.
     */
    private static RadiusPacket performPeap(UDPRequestEntry udpRequestEntry, String msg, RadiusSession session) throws RadiusException {
        AttributesContainer cont = udpRequestEntry.getAttributesContainer();
        InetSocketAddress remoteAddress = ((AttributesContainerImpl)cont).getRemoteAddress();
        AccessRequest request = (AccessRequest) cont.getRadiusPacket();
        RadiusPacket result = radiusServer.accessRequestReceivedImpl(request, remoteAddress, msg, udpRequestEntry.getSharedSecret());
        radiusServer.addSupplementaryEAPAttributes(udpRequestEntry.getSharedSecret(), "Enter the passcode",
                result, cont.getRadiusPacket(), session.getId().toString());
        return result;
    }

    private static void sendRadiusResponse(String msg, RadiusPacket res, RadiusSession session) throws Exception {
        sendRadiusResponse(msg, res, session, true);
    }

    /**
     * Common send path. When acceptRejectFinal is false, a final reply is sent while the session
     * stays alive, as the PASSWORDTOTP flow does.
     */
    private static void sendRadiusResponse(String msg, RadiusPacket res, RadiusSession session, boolean acceptRejectFinal) throws Exception {

        // A null packet means nothing is sent for this request; the event is logged as a duplicate
        // and the session is left untouched.
        if (res == null) {
            logger.debug("Ignored duplicate packet");
            return;
        }
        UDPRequestEntry udpRequestEntry = session.getUDPRequest();
        String secret = udpRequestEntry.getSharedSecret();
        AttributesContainerImpl cont = (AttributesContainerImpl)udpRequestEntry.getAttributesContainer();
        SAAccessRequest request = cont.getRadiusPacket();

        if (logger.isTraceEnabled())
            logger.trace("sending response: " + res + "; --- to:" + cont.getRemoteAddress());
        else
            logger.debug("sending response: id=" + res.getPacketIdentifier() + " type=" + res.getPacketTypeName());

        // Signing comes before serialization, so the datagram carries the final authenticator,
        // derived from the request's authenticator and the shared secret.
        SARadiusPacket.createAndSetHMACAuthenticator(secret, request.getAuthenticator(), res);
        DatagramPacket packetOut = radiusServer.makeDatagramPacket(res, secret, cont.getRemoteAddress().getAddress(), cont.getRemoteAddress().getPort(), request);
        // The reply goes out on the socket the request arrived on, to the sender's address and
        // port.
        udpRequestEntry.getServerSocket().send(packetOut);

        int packetType = res.getPacketType();
        // Do not finalize the session on an Access-Challenge (11);
        // a challenge just means there's a prompt.
        if (packetType != RadiusPacket.ACCESS_CHALLENGE && acceptRejectFinal)
        {
            // Ending runs in this order: invalidate, then drop the EAP session keyed by client
            // address and user, then audit. For example, an Access-Reject (3) with
            // acceptRejectFinal true takes this branch and is audited as denied.
            session.invalidate();
            clearEapSession(udpRequestEntry.getSocketAddress(), session.getUser());
            // 2 = Access-Accept
            if (res.getPacketType() == RadiusPacket.ACCESS_ACCEPT)
                Application.auditLog("Granted access to user: " + session.getUser() + "; " + session.getAdditionalLogInfo());
            else
                Application.auditLog("Denied access request by user: " + session.getUser() + "; " + session.getAdditionalLogInfo());
        }
    }

    private static void clearEapSession(InetSocketAddress iSocketAddress, String user)
    {
        radiusServer.clearEapSession(iSocketAddress.getAddress().toString() + "/" + user);
    }

    /****************************************************************
     * Creates base of the response with attributes that are independent
     * of the final result
     *
     * @throws RadiusException
     */
    private static RadiusPacket createRadiusResponse(String msg, RadiusSession session, int type, UDPRequestEntry udpRequestEntry) throws RadiusException {
        // For EAP sessions the requested type is not used; the PEAP exchange decides the reply. A
        // non-null msg is stored as the pending PEAP response, while a null msg keeps the
        // previously stored one.
        SAAccessRequest accessRequest = udpRequestEntry.getAttributesContainer().getRadiusPacket();
        
        if (session.isEapRequestType())
        {
            if (msg != null) 
                session.setPeapResponse(msg);
            //this is first call to peap processing, initialize state
            if (!session.isInPeapExchange())
                session.startPeapExchanges();
            return performPeap(udpRequestEntry, session.getPeapResponse(), session);
        }
        // The reply reuses the request's identifier so the client can match the two.
        SARadiusPacket packet = new SARadiusPacket(type, accessRequest.getPacketIdentifier());
        Dictionary dict = accessRequest.getDictionary();
        AttributeType stateT = dict.getAttributeTypeByName("State");
        // State carries the session id as UTF-8 bytes, so the client's next request can be tied to
        // this session.
        RadiusAttribute attribute = new RadiusAttribute(stateT.getTypeCode(), session.getId().toString().getBytes(StandardCharsets.UTF_8));
        packet.addAttribute(attribute);

        // Every Proxy-State is copied back unchanged and in order, so each proxy in the path gets
        // its own state back.
        List<?> proxyStates = (List<?>) udpRequestEntry.getAttributesContainer().getAttributes().get("Proxy-State");
        if (null != proxyStates && proxyStates.size() > 0)
        {
            for (Object one : proxyStates)
            {
                packet.addAttribute((RadiusAttribute) one);
            }
        }

        // A blank or null message adds no Reply-Message.
        if (StringUtils.isNotBlank(msg))
            packet.addAttribute("Reply-Message", msg);

        // This is true whenever an echo prompt is configured at all, but Prompt is added only to
        // challenges.
        boolean echoPrompt = Optional.ofNullable(ServerConfig.getInstance().getEchoPrompt()).isPresent();
        // 11 = Access-Challenge
        if (type == RadiusPacket.ACCESS_CHALLENGE && echoPrompt)
        {
            packet.addAttribute("Prompt", ServerConfig.getInstance().getEchoPrompt());
        }

        return packet;
    }

    static void sendAcceptRadiusResponse(String msg, RadiusSession session) throws Exception {

        // Builds an Access-Accept, appends the client's configured standard attributes and then
        // its vendor attributes, and sends the result. If any attribute is unsupported,
        // addAcceptAttribute has already sent a reject, and this method returns without sending
        // the accept.
        UDPRequestEntry udpRequestEntry = session.getUDPRequest();
        SAAccessRequest accessRequest = udpRequestEntry.getAttributesContainer().getRadiusPacket();

        Dictionary dict = accessRequest.getDictionary();
        // Client settings are looked up by the session's IP, and the attribute lists are iterated
        // as copies.
        RadiusClient client = RadiusClientManager.getInstance().getClient(session.getIp());

        // 2 = Access-Accept
        RadiusPacket rp = createRadiusResponse(msg, session, RadiusPacket.ACCESS_ACCEPT, udpRequestEntry);
        // extract session attributes per client to add them to the response packet
        for (AcceptAttribute one : client.getCopyOfAcceptStandardAttributes())
        {
            if (addAcceptAttribute(one, dict, session, udpRequestEntry, rp))
                return;
        }
        for (AcceptVendorAttribute one : client.getCopyOfAllAcceptVendorAttributes())
        {
            if (addAcceptAttribute(one, dict, session, udpRequestEntry, rp))
                return;
        }
        // In the PASSWORDTOTP flow the accept is sent without ending the session, and no access
        // history or 2FA options are recorded here.
        if (session.getAuthFlow() == AuthFlow.PASSWORDTOTP)
        {
            sendRadiusResponse(msg, rp, session, false);
        }
        else
        {
            sendRadiusResponse(msg, rp, session);
            // Access history is updated only when an end-user IP is known. The last 2FA options
            // are saved either way, after the accept has been sent.
            String endIp = session.getEndUserIp();
            if (endIp != null)
                session.getApiAccess().updateAccessHistory(session.getUser(), endIp);
            session.saveLast2FAOptions();
        }
    }

    /**
     * Adds accept attribute to the response package
     *
     * @param aAttr, dict, session, udpRequestEntry, rp
     * @return true if attribute was not added and failing was initiated
     */
    private static boolean addAcceptAttribute(AcceptAttribute aAttr, Dictionary dict, RadiusSession session, UDPRequestEntry udpRequestEntry, RadiusPacket rp) throws Exception
    {
        // When init returns false, the attribute is unsupported for this dictionary, and the whole
        // request is rejected.
        if (aAttr.init(dict))
        {
            if (aAttr.isStaticValue())
            {
                // Static attributes use the configured field name itself as the value.
                rp.addAttribute(aAttr.createAttribute(aAttr.getIdpFieldName()));
            }
            else
            {
                // Dynamic values come from the user's property. A missing property adds nothing,
                // and a list adds one attribute per element. A map contributes its "value" entry
                // when that entry is non-null; otherwise the map itself is passed on.
                Object prop = session.getOneUserProperty(aAttr.getIdpFieldName());
                if (prop != null)
                {
                    if (prop instanceof List)
                    {
                        for (Object one : (List<?>) prop)
                        {
                            RadiusAttribute attribute = aAttr.createAttribute(one);
                            rp.addAttribute(attribute);
                        }
                    }
                    else
                    {
                        if (prop instanceof Map)
                        {
                            Object value = ((Map<?, ?>) prop).get("value");
                            if (value != null)
                                prop = value;
                        }
                        RadiusAttribute attribute = aAttr.createAttribute(prop);
                        rp.addAttribute(attribute);
                    }
                }
            }
        }
        else
        {
            String msg = "Attribute : '" + aAttr + "' is not supported";
            logger.error(msg + ". Rejecting auth request for user: " + session.getUser());
            sendRejectRadiusResponse(msg, session);
            return true;
        }
        return false;
    }

    static void sendRejectRadiusResponse(String msg, RadiusSession session) throws Exception
    {
        // Messages containing "CA server:" are cut after the first "-- ". For example, "CA server:
        // code 7 -- Token expired" becomes "Token expired"; without a "-- " the message is kept
        // whole.
        if (msg != null && msg.indexOf("CA server:") != -1)
        {
            int sep = msg.indexOf("-- ");
            if (sep != -1)
                msg = msg.substring(sep + 3);
        }
        // 3 = Access-Reject
        sendRadiusResponse(msg, (createRadiusResponse(msg, session, RadiusPacket.ACCESS_REJECT, session.getUDPRequest())), session);
        
    }

    /**
     * Challenges keep the session alive, because sendRadiusResponse never ends the session on an
     * Access-Challenge.
     */
    static void sendChallengeRadiusResponse(String msg, RadiusSession session) throws Exception {
        // 11 = Access-Challenge
        sendRadiusResponse(msg, (createRadiusResponse(msg, session, RadiusPacket.ACCESS_CHALLENGE, session.getUDPRequest())), session);
    }

    /**
     * Worker pool, created in the static initializer and resized only by refreshProcessors.
     */
    private static UDPRadiusProcessorsList UDP_PROCESSORS = null;

    /**
     * Worker thread that calls process repeatedly while active. setActive(true) must come before
     * start, otherwise run returns at once. An exception from one call is logged and the loop
     * continues, and the MDC is cleared after every call so logging context does not carry over to
     * the next request.
     */
    public static abstract class AbstractProcessor extends Thread
    {
        /**
         * volatile, so a setActive(false) made from another thread is seen by the loop, which
         * stops after the current process call returns.
         */
        private volatile boolean active = false;

        public boolean getActive()
        {
            return active;
        }
        @Override
        public void run()
        {
            while (active)
            {
                try
                {
                    this.process();
                }
                catch (Exception ex)
                {
                    logger.error("Failed to process request", ex);
                }
                finally
                {
                    MDC.clear();
                }
            }
        }

        public abstract void process() throws Exception;

        public void setActive(boolean b)
        {
            active = b;
        }
        /**
         * Responses are never treated as duplicates; requests are checked by the server against
         * the sender's address.
         */
        public boolean isPacketDuplicate(UDPProcessingEntry entry)
        {
            if (entry.isResponse())
            {
                return false;
            }
            AttributesContainer cont = ((UDPRequestEntry) entry).getAttributesContainer();
            InetSocketAddress remoteAddress = ((AttributesContainerImpl)cont).getRemoteAddress();
            AccessRequest request = (AccessRequest) cont.getRadiusPacket();
            return radiusServer.isPacketDuplicate(request, remoteAddress);
        }
    }

    public static abstract class AbstractUDPListener extends Thread
    {
        protected abstract void setConfiguration(Map<String, String> config);
        public abstract boolean getActive();

        public abstract void setActive(boolean active);

        /**
         * Maps configuration keys to the property names for the auth port and the shared secret,
         * then hands the map to the subclass.
         */
        public void init()
        {
            Map<String, String> configP = new HashMap<String, String>();
            configP.put("port", "radius.authport");
            configP.put("sharedSecret", "radius.shared_secret");

            setConfiguration(configP);
        }
    }

    private static final int UDP_PROCESSORS_DEFAULT_SIZE = 50;
    private static final int UDP_PROCESSORS_MAX_SIZE = 1000;

    /**
     * Stops all workers before starting a new set sized from configuration, passing 50 as the
     * default and 1000 as the maximum to the lookup.
     */
    private static void refreshProcessors() throws InterruptedException {
        UDP_PROCESSORS.stop();
        UDP_PROCESSORS.start(ServerConfig.getInstance().obtainUdpRadiusProcessorsSizeOrDefault(
                UDP_PROCESSORS_DEFAULT_SIZE, UDP_PROCESSORS_MAX_SIZE));
    }

    static {
        UDP_PROCESSORS = new UDPRadiusProcessorsList();
    }

    private static SARadiusServer radiusServer = null;

    /**
     * Not synchronized, and null until restartRadiusServer has run.
     */
    public static SARadiusServer getRadiusServer()
    {
        return radiusServer;
    }

    /**
     * Shuts down the radius server if it exists and closes the server socket.
     */
    public synchronized static void stopRadiusServer()
    {
        logger.info("Stopping radius server");
        // The socket is closed even when no server exists, and before the server is stopped.
        ServerConfig.getInstance().closeServerSocket();
        if (radiusServer != null && radiusServer.isRunning())
            radiusServer.stop();
    }

    /**
     * Full down and restart of the radius server.
     * Expensive: tears down UDP socket and worker pool. Use only when
     * those must actually change (e.g. port). For routine config edits,
     * prefer reloadConfiguration() which keeps the socket open when
     * port and worker pool are unchanged.
     */
    public synchronized static void restartRadiusServer() throws Exception
    {
        // Steps run in order: stop, rebuild the workers, create a server whose PEAP-GTC callback
        // passes decoded replies to the session's current state, set the configured port, reopen
        // the socket, start, then wait for readiness. A timeout, or a server that is not running
        // afterwards, throws an exception while radiusServer already holds the new instance.
        logger.info("Restarting radius server");
        stopRadiusServer();
        RadiusLibFacade.refreshProcessors();
        radiusServer = new SARadiusServer()
        {
            @Override
            protected RadiusCallbackStatus processPeapGTC(String userId, AccessRequest accessRequest, InetSocketAddress clientSocketAddress, String decoded, EAPSession eapSession)
            {
                String clientAddress = clientSocketAddress.getAddress().toString();
                if (clientAddress.startsWith("/"))
                    clientAddress = clientAddress.substring(1);

                userId = userId.substring(userId.lastIndexOf('/') + 1);

                RadiusSession session = SessionManager.lookupSessionMapping(clientAddress, userId);
                if (session == null)
                    return RadiusCallbackStatus.STATUS_FAILURE;

                // install eapRadiusResponseHandler, so that the processors know which state shall handle the response
                session.setRadiusResponseHandler(RadiusSession.EAP_RADIUS_RESPONSE_HANDLER);
                // The handler installed above is reset to the default on both the failure and the
                // success path. On success, its message becomes the session's pending PEAP
                // response, and its status is the callback's result.
                try
                {
                    session.getAuthStep().toNextState(session, new UDPRadiusProcessor(decoded));
                }
                catch (Exception ex)
                {
                    logger.error("Error processing states", ex);
                    session.setRadiusResponseHandler(RadiusSession.DEFAULT_RADIUS_RESPONSE_HANDLER);
                    return RadiusCallbackStatus.STATUS_FAILURE;
                }

                session.setRadiusResponseHandler(RadiusSession.DEFAULT_RADIUS_RESPONSE_HANDLER);
                session.setPeapResponse(RadiusSession.EAP_RADIUS_RESPONSE_HANDLER.getMessage());
                return RadiusSession.EAP_RADIUS_RESPONSE_HANDLER.getCallbackStatus();
            }
        };
        int authPort = ServerConfig.getInstance().getRadiusSetting().getInetPort();
        radiusServer.setAuthPort(authPort);
        ServerConfig.getInstance().refreshServerSocket();
        radiusServer.start(true, false);
        // Readiness is awaited first and running is checked separately; if either fails, a
        // RuntimeException naming the port is thrown.
        if (!radiusServer.awaitReady(WAITING_FOR_RUNNING_TIMEOUT_MS)) {
            throw new RuntimeException("Radius Server did not signal readiness on port " + authPort + " within "
                    + WAITING_FOR_RUNNING_TIMEOUT_MS + " ms.");
        }
        if (!radiusServer.isRunning()) {
            throw new RuntimeException("Radius Server is not listening on port " + authPort + " after start.");
        }
        logger.info("Radius server restarted on port " + authPort);
    }

    /**
     * Reload configuration for a running radius server. Refreshes the
     * shared secret in place; full restart only if the parts that
     * actually require close-and-reopen change (port, worker pool size,
     * server not running).
     */
    public synchronized static void reloadConfiguration() throws Exception
    {
        // A hot reload needs a running server on the configured port and a worker pool of the
        // configured size. For example, changing the port from 1812 to 1645 fails the port check
        // and triggers a full restart, while changing only the shared secret keeps the socket
        // open.
        int configuredPort = ServerConfig.getInstance().getRadiusSetting().getInetPort();
        int configuredProcessors = ServerConfig.getInstance().obtainUdpRadiusProcessorsSizeOrDefault(
                UDP_PROCESSORS_DEFAULT_SIZE, UDP_PROCESSORS_MAX_SIZE);
        boolean canHotReload = radiusServer != null
                && radiusServer.isRunning()
                && radiusServer.getAuthPort() == configuredPort
                && UDP_PROCESSORS.size() == configuredProcessors;
        if (canHotReload)
        {
            logger.info("Hot-reloading configuration in place (port and worker pool unchanged)");
            // Only the shared secret is refreshed on the live server.
            radiusServer.refreshSharedSecret();
        }
        else
        {
            restartRadiusServer();
        }
    }

    public static boolean isRunning()
    {
        // Before the first restartRadiusServer the server is not running.
        return radiusServer != null && radiusServer.isRunning();
    }
}
