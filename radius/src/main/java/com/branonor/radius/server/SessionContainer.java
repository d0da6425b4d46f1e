/*
 * Holds one supplicant's EAPSession together with three handlers whose flags SARadiusServer reads
 * after each EAP message. The constructor builds the session from the PEM paths and the GTC and
 * TLV handlers, then decides EAP-TLS opt-in and installs the certificate handler. The GTC and
 * certificate handlers forward to the server's abstract hooks, passing the request, client and
 * session captured at creation. The pass and fail flags are overwritten on every hook call.
 */
package com.branonor.radius.server;

import com.branonor.eap.misc.CertAuthHandler;
import com.branonor.eap.misc.GTCHandler;
import com.branonor.eap.misc.RadiusCallbackStatus;
import com.branonor.eap.misc.TLVHandler;
import com.branonor.eap.session.EAPSession;
import com.branonor.radius.core.RadiusClient;
import com.branonor.radius.core.RadiusClientManager;
import com.branonor.radius.util.DetectOSUtils;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tinyradius.packet.AccessRequest;

/**
 * Holds the EAP session of one supplicant together with the callbacks that
 * record the outcome of its GTC, TLV and certificate checks.
 */

public class SessionContainer {

	/**
	 * Messages are logged under the SARadiusServer logger name.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(SARadiusServer.class);

	/**
	 * Holds the composite session key from getUniqueUserId, not the bare user name, and this key
	 * is what the hooks receive as userName.
	 */
	private String userId;
	private AccessRequest accessRequest;
	private InetSocketAddress clientSocketAddress;
	private SARadiusServer radiusServer;
	public EAPSession session;

	public SessionContainer(String userName, String msg, AccessRequest ar, InetSocketAddress client, SARadiusServer server) {
        userId = userName;
    	// A null message falls back to a fixed password prompt.
    	if (msg == null){
			msg = "Please input the password";
		}

		// The gtc and tlv handlers are field initializers, which run before the constructor body,
		// so they are set when passed here.
		session = new EAPSession(SARadiusServer.CERT_PATH, SARadiusServer.KEY_PATH, false, msg, gtc, tlv, userId, DetectOSUtils.isWindows());

		// Only allow EAP-TLS when the RADIUS client has opted in.
		session.setEapTlsAllowed(isEapTlsEnabledFor(ar, client));
    	accessRequest = ar;
		clientSocketAddress = client;
		radiusServer = server;

		session.setCertCallback(certAuth);
	}

	/**
	 * Whether to offer EAP-TLS for this supplicant. Fails safe: if the client
	 * cannot be resolved, EAP-TLS is denied.
	 */
	private static boolean isEapTlsEnabledFor(AccessRequest ar, InetSocketAddress client) {
		try {
			// A missing client or address leaves sourceIp null, and the lookup runs with whatever
			// is known.
			String sourceIp = (client == null || client.getAddress() == null) ? null
					: client.getAddress().getHostAddress();
			String nasIp = null;
			try {
				// A runtime exception while reading the attribute leaves the NAS IP unknown
				// instead of aborting the check.
				nasIp = ar == null ? null : ar.getAttributeValue("NAS-IP-Address");
			} catch (RuntimeException ignore) {
				// Ignored; the NAS IP is treated as unknown.
			}

			RadiusClient radiusClient =
					RadiusClientManager.getInstance().getClient(nasIp, sourceIp);
			// Only a known client that has explicitly enabled EAP-TLS gets it.
			boolean enabled = radiusClient != null && radiusClient.isEapTlsEnabled();
			LOGGER.debug("EAP-TLS opt-in for NAS-IP=" + nasIp + " source=" + sourceIp + ": " + enabled
					+ " (client " + (radiusClient == null ? "not found" : radiusClient.getName()) + ").");
			return enabled;
		} catch (Exception e) {
			LOGGER.error("Could not resolve the RADIUS client for the EAP-TLS opt-in; refusing EAP-TLS.", e);
			return false;
		}
	}

    public TLVHandler tlv = new TLVHandler() {

        // Set by the first TLV and never reset; the server needs it together with a passed GTC
        // check to grant access.
        boolean hasReceivedTLV = false;

        @Override
        public boolean hasReceivedTLV() {
            return hasReceivedTLV;
        }

        @Override
        public RadiusCallbackStatus process(byte[] data, byte id) {
            hasReceivedTLV = true;
            return RadiusCallbackStatus.STATUS_SUCCESS;
        }

    };

    public GTCHandler gtc = new GTCHandler() {
    	private boolean checkPassed = false;
    	private boolean checkFailed = false;

        @Override
        public RadiusCallbackStatus process(byte[] data, byte id) {
			// The first byte is dropped before the remaining bytes are decoded as UTF-8 and passed
			// to the hook.
			data = Arrays.copyOfRange(data, 1, data.length);
			LOGGER.info("GTCHandler has been called.");
			String decoded = new String(data, StandardCharsets.UTF_8);
			RadiusCallbackStatus result = radiusServer.processPeapGTC(userId, accessRequest, clientSocketAddress, decoded, session);
			// Statuses other than success or failure clear both flags, so the server keeps
			// challenging.
			checkPassed = result == RadiusCallbackStatus.STATUS_SUCCESS;
			checkFailed = result == RadiusCallbackStatus.STATUS_FAILURE;
			return result;
        }

		@Override
		public boolean isGTCCheckPassed() {
			return checkPassed;
		}

		@Override
		public boolean isGTCCheckFailure(){
			return checkFailed;
		}

	};

    public CertAuthHandler certAuth = new CertAuthHandler() {
    	private boolean checkPassed = false;
    	private boolean checkFailed = false;

        @Override
		public RadiusCallbackStatus process(byte[] data, byte id) {
        	// The certificate identity arrives as UTF-8 bytes and is passed as text to
        	// processEapTlsCert.
        	String certIdentity = new String(data, StandardCharsets.UTF_8);
        	RadiusCallbackStatus result = radiusServer.processEapTlsCert(userId, certIdentity, accessRequest, clientSocketAddress, session);
        	checkPassed = result == RadiusCallbackStatus.STATUS_SUCCESS;
        	checkFailed = result == RadiusCallbackStatus.STATUS_FAILURE;
			return result;
		}

		@Override
		public boolean isCertCheckPassed() {
			return checkPassed;
		}

		@Override
		public boolean isCertCheckFailure() {
			return checkFailed;
		}

	};


}
