/*
 * Bridges the RADIUS server library and the authentication session flow. Incoming datagrams are
 * parsed into AttributesContainerImpl views keyed by attribute name, and sessions later build
 * Accept, Reject or Challenge packets through createRadiusResponse and send them back on the
 * request's socket via sendRadiusResponse. A single static SARadiusServer, created by
 * restartRadiusServer, handles parsing, duplicate tracking, EAP state and authenticators, and its
 * PEAP-GTC and EAP-TLS callbacks are routed into the matching RadiusSession. A pool of worker
 * threads built on AbstractProcessor is restarted together with the server, and
 * reloadConfiguration chooses between an in-place shared-secret refresh and a full restart.
 * restartRadiusServer must run before the parsing, sending and duplicate-tracking methods, since
 * they all go through the static server.
 */
package com.branonor.radius.core;

import com.branonor.eap.misc.RadiusCallbackStatus;
import com.branonor.eap.session.EAPSession;
import com.branonor.radius.api.CIAMAuthApiAccess;
import com.branonor.radius.core.processors.UDPRadiusProcessorsList;
import com.branonor.radius.server.SAAccessRequest;
import com.branonor.radius.server.SARadiusPacket;
import com.branonor.radius.server.SARadiusServer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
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

public class RadiusLibFacade {
	private static final Logger logger = LoggerFactory.getLogger(RadiusLibFacade.class);
	// Active waiting timeout in milliseconds.
	private static final long WAITING_FOR_RUNNING_TIMEOUT_MS = 5000;
	// RadiusSession.setSelectedFactorType value marking a completed EAP-TLS certificate authentication.
	private static final String EAP_TLS_FACTOR_TYPE = "certificate";

	/**
	 * View of one parsed Access-Request that session code uses to get the user, state, addresses
	 * and password without working with the packet library directly.
	 */
	public static interface AttributesContainer {
		public MultiValueMap<String, ?> getAttributes();

		public String getNASIPAddress();

		public String getEndUserIPAddress(String ipRadiusAttribute);

		public String getUserName();

		public byte[] getStateAttribute();

		public String getPassword(String sharedSecret);

		public boolean isIPSecRequest();

		public SAAccessRequest getRadiusPacket();

		public void clearEapSessionIfAny(final String user);
	}

	/**
	 * Builds a name-to-attributes map once; the constructor forces that build, so the accessors
	 * below can read the attributes field directly without a null check.
	 */
	public static class AttributesContainerImpl implements AttributesContainer {
		public AttributesContainerImpl(SAAccessRequest packet) {
			this.packet = packet;
			getAttributes();
		}

		public AttributesContainerImpl(SAAccessRequest packet, InetSocketAddress address) {
			this(packet);
			this.remoteAddress = address;
		}

		private SAAccessRequest packet;
		/**
		 * Null until the first getAttributes call, which the constructor makes.
		 */
		private MultiValueMap<String, RadiusAttribute> attributes = null;
		private InetSocketAddress remoteAddress;

		@SuppressWarnings("unchecked")
		@Override
		public MultiValueMap<String, ?> getAttributes() {
			if (attributes != null) {
				return attributes;
			}
			Dictionary dict = packet.getDictionary();
			attributes = new LinkedMultiValueMap<>();
			// Attributes known to the request's dictionary are keyed by name, unknown ones by
			// their numeric type as text, so a code 250 with no dictionary entry lands under
			// "250". Repeated attributes build up in arrival order under one key.
			for (Object ra : packet.getAttributes()) {
				int type = ((RadiusAttribute) ra).getAttributeType();
				AttributeType at = dict.getAttributeTypeByCode(type);
				if (at != null) {
					attributes.add(at.getName(), (RadiusAttribute) ra);
				} else {
					attributes.add(String.valueOf(type), (RadiusAttribute) ra);
				}
			}
			return attributes;
		}

		@Override
		public String getNASIPAddress() {
			// Only the first NAS-IP-Address is used; returns null when there is none.
			RadiusAttribute nasIPObj = attributes.getFirst("NAS-IP-Address");
			if (nasIPObj != null) {
				return nasIPObj.getAttributeValue();
			} else {
				return null;
			}

		}

		@Override
		public String getUserName() {
			RadiusAttribute name = attributes.getFirst("User-Name");
			if (name != null) {
				String userName = name.getAttributeValue();
				if (ServerConfig.getInstance().userNameUPNSuffixConversionIsEnabled() && userName != null) {
					int spos = userName.indexOf('\\');
					if (spos == -1) {
						spos = userName.indexOf('/');
					}
					if (spos != -1) {
						String updatedUserName = userName.substring(spos + 1) + "@"
								+ ServerConfig.getInstance().getUPNSuffix(userName.substring(0, spos));
						logger.debug("Getting username: " + name + " [" + updatedUserName + "]");
						// Writes the converted name back into the request's attribute, so later
						// reads of User-Name from the packet also see the UPN form.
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
			// Returns the raw bytes of the first State attribute, which createRadiusResponse fills
			// with the session id, or null when the request carries none.
			return state == null ? null : state.getAttributeData();
		}

		@SuppressWarnings("unused")
		@Override
		public String getPassword(String sharedSecret) {
			// The sharedSecret argument is not used here; decoding is left to the packet. A
			// missing password becomes a fixed non-null placeholder, so callers can compare
			// without a null check.
			String pwd = packet.getUserPassword();
			return pwd == null ? "missingPasswordNoMatchingNeverNada" : pwd;
		}

		@SuppressWarnings("unchecked")
		@Override
		public boolean isIPSecRequest() {
			// Only the first Service-Type counts, and the request is treated as IPSec when it
			// equals Framed-User.
			List<RadiusAttribute> serviceTypes = (List<RadiusAttribute>) attributes.get("Service-Type");
			return (serviceTypes != null) && (serviceTypes.size() > 0)
					&& "Framed-User".equals(serviceTypes.get(0).getAttributeValue());
		}

		@Override
		public SAAccessRequest getRadiusPacket() {
			return packet;
		}

		public InetSocketAddress getRemoteAddress() {
			return remoteAddress;
		}

		@Override
		public String getEndUserIPAddress(String ipRadiusAttribute) {
			// The attribute named by the caller is used if its value is in IP format. Otherwise
			// only the first Vendor-Specific attribute is tried, and only for vendor id 25461 with
			// its client source IP sub-attribute. Errors on that sub-attribute are logged at trace
			// level and leave the result null.
			String result = null;
			if (ipRadiusAttribute != null) {
				RadiusAttribute ipAttribute = attributes.getFirst(ipRadiusAttribute);
				if (ipAttribute != null) {
					String ipValue = ipAttribute.getAttributeValue();
					if (IpConverterHelper.isIPformat(ipValue)) {
						result = ipValue;
					}
				}
			}
			if (result == null) {
				VendorSpecificAttribute vsAttr = (VendorSpecificAttribute) this.getAttributes()
						.getFirst("Vendor-Specific");
				if (vsAttr != null && vsAttr.getVendorId() == 25461 /* Palo Alto Networks Inc. */) {
					try {
						RadiusAttribute paIP = vsAttr.getSubAttribute("PaloAlto-Client-Source-IP");
						if (paIP != null) {
							String paIPStr = paIP.getAttributeValue();
							if (IpConverterHelper.isIPformat(paIPStr)) {
								result = paIPStr;
							}
						}
					} catch (Exception e) {
						logger.trace("Invalid PaloAlto client source IP received", e);
					}
				}
			}
			return result;
		}

		@Override
		public void clearEapSessionIfAny(final String ignored) {
			// The argument is ignored: the EAP session is keyed from the packet and the datagram's
			// remote address, and non-EAP requests have nothing to clear.
			if (packet.isAuthEAPFamily()) {
				clearEapSession(remoteAddress, packet);
			}
		}
	}

	/**
	 * Parses a raw datagram through the static server and keeps the sender address, which later
	 * responses are sent back to. Parse failures surface as unchecked exceptions.
	 */
	public static AttributesContainer getAttributeContainer(DatagramPacket packetIn) {
		try {
			SAAccessRequest packet = (SAAccessRequest) radiusServer.makeRadiusPacket(packetIn);
			InetSocketAddress remoteAddress = new InetSocketAddress(packetIn.getAddress(), packetIn.getPort());
			return new AttributesContainerImpl(packet, remoteAddress);
		} catch (IOException | RadiusException e) {
			throw new RuntimeException("Radius package parse error", e);
		}
	}

	/**
	 * Parses the datagram on its own, separately from getAttributeContainer, and returns the
	 * library's untyped attribute list.
	 */
	public static List getAttributes(DatagramPacket packetIn) {
		try {
			return radiusServer.makeRadiusPacket(packetIn).getAttributes();
		} catch (IOException | RadiusException e) {
			throw new RuntimeException("Radius package parse error", e);
		}
	}

	/**
	 * The server's EAP handling builds the reply carrying msg. The supplementary EAP attributes
	 * then add the session id, so the next round can be tied back to this session.
	 */
	private static RadiusPacket performPeap(UDPRequestEntry udpRequestEntry, String msg, RadiusSession session)
			throws RadiusException {
		AttributesContainer cont = udpRequestEntry.getAttributesContainer();
		InetSocketAddress remoteAddress = ((AttributesContainerImpl) cont).getRemoteAddress();
		AccessRequest request = cont.getRadiusPacket();

		RadiusPacket result = radiusServer.accessRequestReceivedImpl(request, remoteAddress, msg,
				udpRequestEntry.getSharedSecret());
		radiusServer.addSupplementaryEAPAttributes(udpRequestEntry.getSharedSecret(), "Enter the passcode", result,
				cont.getRadiusPacket(), session.getId().toString());
		return result;
	}

	/**
	 * Final variant: any non-challenge response ends the session.
	 */
	private static void sendRadiusResponse(String msg, RadiusPacket res, RadiusSession session) throws Exception {
		sendRadiusResponse(msg, res, session, true /* Access-Accept | Access-Reject */);
	}

	/**
	 * Performs response to RADIUS REQUEST
	 *
	 * @param session
	 *            RADIUS SESSION
	 * @param msg
	 *            RADIUS REPLY-MESSAGE
	 * @param res
	 *            RADIUS RESPONSE
	 * @throws Exception
	 */
	private static void sendRadiusResponse(String msg, RadiusPacket res, RadiusSession session,
			boolean acceptRejectFinal) throws Exception {
		// A null response is treated as a duplicate. Nothing is sent and the session is left as it
		// is.
		if (res == null) {
			logger.debug("Ignored duplicate packet");
			return;
		}
		UDPRequestEntry udpRequestEntry = session.getUDPRequest();
		String secret = udpRequestEntry.getSharedSecret();
		AttributesContainerImpl cont = (AttributesContainerImpl) udpRequestEntry.getAttributesContainer();
		SAAccessRequest request = cont.getRadiusPacket();

		if (logger.isTraceEnabled()) {
			logger.trace("sending response: " + res + "; --- to:" + cont.getRemoteAddress());
		} else {
			logger.debug("sending response: id=" + res.getPacketIdentifier() + " type=" + res.getPacketTypeName());
		}
		// The response authenticator is derived from the request authenticator and the secret, and
		// is set before the datagram is built from res, since the client checks it against the
		// request.
		SARadiusPacket.createAndSetHMACAuthenticator(secret, request.getAuthenticator(), res);
		DatagramPacket packetOut = radiusServer.makeDatagramPacket(res, secret, cont.getRemoteAddress().getAddress(),
				cont.getRemoteAddress().getPort(), request);
		udpRequestEntry.getServerSocket().send(packetOut);
		int packetType = res.getPacketType();
		// Challenges keep the session alive for the next round. An Accept or Reject sent as final
		// invalidates the session, drops its EAP state and writes an audit entry. With
		// acceptRejectFinal false, as in the PASSWORDTOTP accept, none of this happens.
		if (packetType != RadiusPacket.ACCESS_CHALLENGE && acceptRejectFinal) {
			session.invalidate();
			clearEapSession(udpRequestEntry.getSocketAddress(), udpRequestEntry.getAttributesContainer()
					.getRadiusPacket());
			if (res.getPacketType() == RadiusPacket.ACCESS_ACCEPT) {
				Application.auditLog("Granted access to user: " + session.getUser() + "; "
						+ session.getAdditionalLogInfo());
			} else {
				Application.auditLog("Denied access request by user: " + session.getUser() + "; "
						+ session.getAdditionalLogInfo());
			}
		}
	}

	/**
	 * EAP state is keyed by the server's unique user id, derived from the request and the client
	 * socket address.
	 */
	private static void clearEapSession(InetSocketAddress iSocketAddress, AccessRequest request) {
		radiusServer.clearEapSession(radiusServer.getUniqueUserId(request, iSocketAddress));
	}

	private static RadiusPacket createRadiusResponse(String msg, RadiusSession session, int type,
			UDPRequestEntry udpRequestEntry) throws RadiusException {
		SAAccessRequest accessRequest = udpRequestEntry.getAttributesContainer().getRadiusPacket();
		// EAP requests skip the plain packet: msg is stored as the pending PEAP response, the PEAP
		// exchange is started once, and the reply comes from the EAP layer, so type has no effect
		// on this path. A null msg keeps the PEAP response stored earlier.
		if (session.isEapRequestType()) {
			if (msg != null) {
				session.setPeapResponse(msg);
			}
			if (!session.isInPeapExchange()) {
				session.startPeapExchanges();
			}
			return performPeap(udpRequestEntry, session.getPeapResponse(), session);
		}

		SARadiusPacket packet = new SARadiusPacket(type, accessRequest.getPacketIdentifier());

		Dictionary dict = accessRequest.getDictionary();

		// State carries the session id as UTF-8 text, so the client's next request can be matched
		// to this session.
		AttributeType stateT = dict.getAttributeTypeByName("State");
		RadiusAttribute attribute = new RadiusAttribute(stateT.getTypeCode(), session.getId().toString()
				.getBytes(StandardCharsets.UTF_8));
		packet.addAttribute(attribute);

		@SuppressWarnings("unchecked")
		List<RadiusAttribute> proxyStates = (List<RadiusAttribute>) udpRequestEntry.getAttributesContainer()
				.getAttributes().get("Proxy-State");
		// Every Proxy-State from the request is echoed back in order, as RADIUS proxies expect.
		if (proxyStates != null && proxyStates.size() > 0) {
			for (RadiusAttribute one : proxyStates) {
				packet.addAttribute(one);
			}
		}

		// Blank messages add no Reply-Message.
		if (StringUtils.isNotBlank(msg)) {
			packet.addAttribute("Reply-Message", msg);
		}

		final Optional<String> echoPrompt = Optional.ofNullable(ServerConfig.getInstance().getEchoPrompt());
		// The Prompt attribute goes only on challenges, and only when an echo prompt is
		// configured.
		if (type == RadiusPacket.ACCESS_CHALLENGE && echoPrompt.isPresent()) {
			packet.addAttribute("Prompt", ServerConfig.getInstance().getEchoPrompt());
		}
		return packet;
	}

	/**
	 * Builds the accept, then appends the client's standard attributes followed by its vendor
	 * attributes. If any attribute cannot be set up against the dictionary, a reject has already
	 * been sent and the accept is dropped.
	 */
	static void sendAcceptRadiusResponse(String msg, RadiusSession session) throws Exception {
		UDPRequestEntry udpRequestEntry = session.getUDPRequest();
		SAAccessRequest accessRequest = udpRequestEntry.getAttributesContainer().getRadiusPacket();
		Dictionary dict = accessRequest.getDictionary();
		RadiusClient client = RadiusClientManager.getInstance().getClient(session.getIp());

		RadiusPacket rp = createRadiusResponse(msg, session, RadiusPacket.ACCESS_ACCEPT, udpRequestEntry);

		for (AcceptAttribute one : client.getCopyOfAcceptStandardAttributes()) {
			if (addAcceptAttribute(one, dict, session, udpRequestEntry, rp)) {
				return;
			}
		}

		for (AcceptVendorAttribute one : client.getCopyOfAllAcceptVendorAttributes()) {
			if (addAcceptAttribute(one, dict, session, udpRequestEntry, rp)) {
				return;
			}
		}

		// In the PASSWORDTOTP flow the accept is sent without ending the session, and access
		// history and 2FA options are not saved. Other flows close the session, record access
		// history when the end-user IP is known, and save the 2FA options.
		if (session.getAuthFlow() == AuthFlow.PASSWORDTOTP) {
			sendRadiusResponse(msg, rp, session, false);
		} else {
			sendRadiusResponse(msg, rp, session);
			final String endIp = session.getEndUserIp();
			if (endIp != null) {
				session.getApiAccess().updateAccessHistory(session.getUser(), endIp);
			}
			session.saveLast2FAOptions();
		}
	}

	/**
	 * Whether a getUserProperties response carries a resolved identity profile (userId, properties and/or
	 * groups) rather than only a status field.
	 */
	static boolean isResolvedProfile(Map<String, Object> props) {
		// Example: a response holding only a status field is not a profile, while one with a
		// non-empty userId string is.
		if (props == null || props.isEmpty()) {
			return false;
		}
		return isPopulated(props.get("userId")) || isPopulated(props.get("properties")) || isPopulated(props.get("groups"));
	}

	@SuppressWarnings("unchecked")
	private static boolean isPopulated(Object value) {
		// Null, empty text, empty maps and empty collections count as absent. Any other non-null
		// value counts as present, including a number zero or false.
		if (value == null) {
			return false;
		}
		if (value instanceof CharSequence) {
			return ((CharSequence) value).length() > 0;
		}
		if (value instanceof Map) {
			return !((Map<Object, Object>) value).isEmpty();
		}
		if (value instanceof Collection) {
			return !((Collection<Object>) value).isEmpty();
		}
		return true;
	}

	/**
	 * Returns true only when a reject was sent, telling the caller to stop. False means the
	 * attribute was added or there was no value to add.
	 */
	private static boolean addAcceptAttribute(AcceptAttribute aAttr, Dictionary dict, RadiusSession session,
			UDPRequestEntry udpRequestEntry, RadiusPacket rp) throws Exception {
		if (aAttr.init(dict) == true) {
			// A static attribute uses the configured field name itself as its value rather than a
			// user property.
			if (aAttr.isStaticValue()) {
				rp.addAttribute(aAttr.createAttribute(aAttr.getIdpFieldName()));
			} else {
				Object prop = session.getOneUserProperty(aAttr.getIdpFieldName());
				// User info is keyed in lower case, so the field name is lowered for this lookup.
				Object raw = session.getUserInfo().get(aAttr.getIdpFieldName().toLowerCase());
				if (raw instanceof List) {
					// getOneUserProperty gives text; a list value (such as the groups) is kept as a list.
					prop = raw;
				}
				if (prop != null) {
					// A list gives one attribute per element, so groups [a, b] produce two
					// attributes. A map is replaced by its value entry when that entry is
					// non-null, and is otherwise passed on as it is.
					if (prop instanceof List) {
						for (Object one : (List<Object>) prop) {
							RadiusAttribute attribute = aAttr.createAttribute(one);
							rp.addAttribute(attribute);
						}
					} else {
						if (prop instanceof Map) {
							Object value = ((Map<String, Object>) prop).get("value");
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
			// An attribute that fails dictionary setup rejects the whole request rather than
			// letting a partial accept go out.
			String msg = "Attribute : '" + aAttr + "' is not supported";
			logger.error(msg + ". Rejecting auth request for user: " + session.getUser());
			sendRejectRadiusResponse(msg, session);
			return true;
		}
		return false;
	}

	static void sendRejectRadiusResponse(String msg, RadiusSession session) throws Exception {
		// For messages from the CA server, everything up to and including the first "-- " is
		// dropped, so "CA server: error -- Invalid code" is sent as "Invalid code". Without that
		// separator the message is kept whole.
		if (msg != null && msg.indexOf("CA server:") != -1) {
			int sep = msg.indexOf("-- ");
			if (sep != -1) {
				msg = msg.substring(sep + 3);
			}
		}

		sendRadiusResponse(msg,
				createRadiusResponse(msg, session, RadiusPacket.ACCESS_REJECT, session.getUDPRequest()), session);
	}

	/**
	 * Challenges leave the session open for the client's next answer.
	 */
	static void sendChallengeRadiusResponse(String msg, RadiusSession session) throws Exception {
		sendRadiusResponse(msg,
				createRadiusResponse(msg, session, RadiusPacket.ACCESS_CHALLENGE, session.getUDPRequest()), session);
	}

	/**
	 * Listener threads get, through init, the mapping from their configuration keys to the setting
	 * names they read.
	 */
	public abstract static class AbstractUDPListener extends Thread {
		protected abstract void setConfiguration(Map<String, String> config);

		public abstract boolean getActive();

		public abstract void setActive(boolean value);

		/**
		 * Maps the port and sharedSecret keys to the radius.authport and radius.shared_secret
		 * settings.
		 */
		public void init() {
			Map<String, String> configP = new HashMap<String, String>();
			configP.put("port", "radius.authport");
			configP.put("sharedSecret", "radius.shared_secret");
			setConfiguration(configP);
		}
	}

	/**
	 * Worker thread that calls process repeatedly while active. setActive(true) must come before
	 * start, otherwise run exits at once; setActive(false) ends the loop after the current call
	 * returns.
	 */
	public abstract static class AbstractProcessor extends Thread {
		private volatile boolean active = false;

		public boolean getActive() {
			return active;
		}

		public void run() {
			while (active) {
				// A failing request is logged and the loop goes on. The logging context is cleared
				// after every call so its values do not carry over to the next request.
				try {
					process();
				} catch (Exception e) {
					logger.error("Failed to process request", e);
				} finally {
					MDC.clear();
				}
			}
		}

		public abstract void process() throws Exception;

		public void setActive(boolean value) {
			active = value;
		}

		public boolean isPacketDuplicate(UDPProcessingEntry entry) {
			// Responses are never treated as duplicates. Requests are checked by the server
			// against the packet and the sender address.
			if (entry.isResponse()) {
				return false;
			}
			AttributesContainer cont = ((UDPRequestEntry) entry).getAttributesContainer();
			InetSocketAddress remoteAddress = ((AttributesContainerImpl) cont).getRemoteAddress();
			AccessRequest request = cont.getRadiusPacket();
			return radiusServer.isPacketDuplicate(request, remoteAddress);
		}

		/**
		 * Removes the server's record of a request, keyed the same way as in isPacketDuplicate;
		 * responses are ignored.
		 */
		public void forgetPacket(UDPProcessingEntry entry) {
			if (entry.isResponse()) {
				return;
			}
			AttributesContainer cont = ((UDPRequestEntry) entry).getAttributesContainer();
			InetSocketAddress remoteAddress = ((AttributesContainerImpl) cont).getRemoteAddress();
			radiusServer.forgetPacket(cont.getRadiusPacket(), remoteAddress);
		}
	}

	/**
	 * Shared worker pool. reloadConfiguration compares its size with the configured size to decide
	 * whether a restart is needed.
	 */
	private static UDPRadiusProcessorsList UDP_PROCESSORS = new UDPRadiusProcessorsList();

	// Default and maximum UDP processors size.
	private static final int UDP_PROCESSORS_DEFAULT_SIZE = 50;
	private static final int UDP_PROCESSORS_MAX_SIZE = 1000;

	/**
	 * The pool is stopped and restarted so that the size from configuration, given the default and
	 * maximum above, takes effect.
	 */
	private static void refreshProcessors() throws InterruptedException {
		UDP_PROCESSORS.stop();
		UDP_PROCESSORS.start(ServerConfig.getInstance().obtainUdpRadiusProcessorsSizeOrDefault(
				UDP_PROCESSORS_DEFAULT_SIZE, UDP_PROCESSORS_MAX_SIZE));
	}

	/**
	 * Null until restartRadiusServer first runs; every parsing and sending path reads it.
	 */
	private static SARadiusServer radiusServer = null;

	public static SARadiusServer getRadiusServer() {
		return radiusServer;
	}

	/**
	 * The server socket is closed even when the server was not running.
	 */
	public static synchronized void stopRadiusServer() {
		logger.info("Stopping radius server");
		if (radiusServer != null && radiusServer.isRunning()) {
			radiusServer.stop();
		}
		ServerConfig.getInstance().closeServerSocket();
	}

	/**
	 * Order matters: the old server stops first so its port is free, the workers are rebuilt, and
	 * only then is the new server created, given its port and started.
	 */
	public synchronized static void restartRadiusServer() throws Exception {
		logger.info("Restarting radius server");
		stopRadiusServer();
		refreshProcessors();

		radiusServer = new SARadiusServer() {
			protected RadiusCallbackStatus processPeapGTC(String userId, AccessRequest accessRequest,
					InetSocketAddress clientSocketAddress, String decoded, EAPSession eapSession) {
				String clientAddress = ClientAddress.resolve(accessRequest, clientSocketAddress);
				// The userId argument is replaced by the request's User-Name. That name is the key
				// for the session lookup, together with the client address and the supplicant key.
				userId = accessRequest.getUserName();
				RadiusSession session = SessionManager.lookupSessionMapping(clientAddress, userId,
						SupplicantKey.of(accessRequest));

				if (session != null) {
					// The EAP response handler is in place only while the auth step runs. It then
					// goes back to the default, also when the step throws, and its message becomes
					// the next PEAP response.
					session.setRadiusResponseHandler(RadiusSession.EAP_RADIUS_RESPONSE_HANDLER);
					try {
						session.getAuthStep().toNextState(session, new UDPRadiusProcessor(decoded));
					} catch (Exception e) {
						logger.error("Error processing states", e);
						session.setRadiusResponseHandler(RadiusSession.DEFAULT_RADIUS_RESPONSE_HANDLER);
						return RadiusCallbackStatus.STATUS_FAILURE;
					}
					session.setRadiusResponseHandler(RadiusSession.DEFAULT_RADIUS_RESPONSE_HANDLER);
					// The handler's message and callback status, set during the auth step, become
					// the next PEAP response and the EAP result. No matching session means
					// failure.
					session.setPeapResponse(RadiusSession.EAP_RADIUS_RESPONSE_HANDLER.getMessage());
					return RadiusSession.EAP_RADIUS_RESPONSE_HANDLER.getCallbackStatus();
				} else {
					return RadiusCallbackStatus.STATUS_FAILURE;
				}
			}

			@Override
			protected RadiusCallbackStatus processEapTlsCert(String userId, String certIdentity,
					AccessRequest accessRequest, InetSocketAddress clientSocketAddress, EAPSession eapSession) {
				String clientAddress = ClientAddress.resolve(accessRequest, clientSocketAddress);
				// The session is found by the outer User-Name, while authorization below uses the
				// identity taken from the certificate.
				String outerUser = accessRequest.getUserName();
				RadiusSession session = SessionManager.lookupSessionMapping(clientAddress, outerUser,
						SupplicantKey.of(accessRequest));
				if (session == null) {
					logger.error("EAP-TLS: no RADIUS session for '" + outerUser + "' from " + clientAddress
							+ "; cannot authorize certificate identity '" + certIdentity + "'.");
					return RadiusCallbackStatus.STATUS_FAILURE;
				}
				if (session.getApiAccess() instanceof CIAMAuthApiAccess) {
					// CIAM has no IdP directory lookup to authorize an otherwise unknown certificate identity, so
					// EAP-TLS is not supported there.
					logger.error("EAP-TLS is not supported on a CIAM endpoint: there is no directory lookup to"
							+ " authorize certificate identity '" + certIdentity + "'. Use an IdP endpoint for clients"
							+ " that authenticate with certificates.");
					return RadiusCallbackStatus.STATUS_FAILURE;
				}
				try {
					// Authorize the certificate identity: it must resolve to a real user on the IdP.
					Map<String, Object> props = session.getApiAccess().getUserProperties(certIdentity);
					if (!isResolvedProfile(props)) {
						logger.error("EAP-TLS: certificate identity '" + certIdentity + "' was not resolved in the IdP"
								+ " directory. Response status: " + (props == null ? "none" : props.get("status"))
								+ ", fields: " + (props == null ? "none" : props.keySet()));
						return RadiusCallbackStatus.STATUS_FAILURE;
					}
					// Marks the factor as certificate and records access history when the end-user
					// IP is known. Success is reported under the certificate identity rather than
					// the outer user name.
					session.setSelectedFactorType(EAP_TLS_FACTOR_TYPE);
					final String endIp = session.getEndUserIp();
					if (endIp != null) {
						session.getApiAccess().updateAccessHistory(certIdentity, endIp);
					}
					session.notifyAuthenticationSuccess(certIdentity);
					Application.auditLog("EAP-TLS granted access to user: " + certIdentity + " from " + clientAddress);
					return RadiusCallbackStatus.STATUS_SUCCESS;
				} catch (Exception e) {
					logger.error("EAP-TLS: IdP lookup failed for identity '" + certIdentity + "': " + e.getMessage());
					return RadiusCallbackStatus.STATUS_FAILURE;
				}
			}
		};

		// The port is set and the server socket refreshed before start, so the new server uses the
		// configured port.
		int authPort = ServerConfig.getInstance().getRadiusSetting().getInetPort();
		radiusServer.setAuthPort(authPort);
		ServerConfig.getInstance().refreshServerSocket();
		radiusServer.start(true, false);
		// Startup waits up to 5000 ms for readiness. A timeout and a server that is ready but not
		// listening are reported as separate errors.
		if (!radiusServer.awaitReady(WAITING_FOR_RUNNING_TIMEOUT_MS)) {
			throw new RuntimeException("Radius Server did not signal readiness on port " + authPort + " within "
					+ WAITING_FOR_RUNNING_TIMEOUT_MS + " ms.");
		} else if (!radiusServer.isRunning()) {
			throw new RuntimeException("Radius Server is not listening on port " + authPort + " after start.");
		}
		logger.info("Radius server restarted on port " + authPort);
	}

	/**
	 * Applies a (possibly updated) RADIUS configuration with the least disruption possible:
	 * <ul>
	 * <li>server running, port unchanged and worker pool size unchanged&nbsp;&rarr;&nbsp;hot-reload the
	 * shared secret in place</li>
	 * <li>otherwise&nbsp;&rarr;&nbsp;full restart of the server</li>
	 * </ul>
	 */
	public synchronized static void reloadConfiguration() throws Exception {
		// Example: with the same port and 50 workers configured while 50 run, only the secret is
		// refreshed. A changed port or pool size, or no running server, forces
		// restartRadiusServer.
		int configuredPort = ServerConfig.getInstance().getRadiusSetting().getInetPort();
		int configuredProcessors = ServerConfig.getInstance().obtainUdpRadiusProcessorsSizeOrDefault(
				UDP_PROCESSORS_DEFAULT_SIZE, UDP_PROCESSORS_MAX_SIZE);
		boolean canHotReload = radiusServer != null && radiusServer.isRunning()
				&& radiusServer.getAuthPort() == configuredPort
				&& UDP_PROCESSORS.size() == configuredProcessors;
		if (canHotReload) {
			logger.info("Hot-reloading configuration in place (port and worker pool unchanged)");
			radiusServer.refreshSharedSecret();
		} else {
			restartRadiusServer();
		}
	}

	public static boolean isRunning() {
		// A server that has never been started is not running.
		return radiusServer != null && radiusServer.isRunning();
	}
}
