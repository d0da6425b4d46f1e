package com.branonor.eap.session;

import com.branonor.eap.misc.CertAuthHandler;
import com.branonor.eap.misc.RadiusCallbackStatus;
import com.branonor.eap.misc.RadiusEventCallback;
import com.branonor.eap.misc.TLVHandler;
import com.branonor.eap.openssl.ISSLSession;
import com.branonor.eap.openssl.SSLEndpoint;
import com.branonor.eap.openssl.SSLSessionUnix;
import com.branonor.eap.openssl.SSLSessionWindows;
import com.branonor.eap.openssl.SSLTypes;
import com.branonor.eap.openssl.SSLWantReadException;
import com.branonor.eap.openssl.SSLWantWriteException;
import com.branonor.eap.packet.EAPConstants;
import com.branonor.eap.packet.EAPPacket;
import com.branonor.eap.packet.EAPPacketException;
import com.branonor.radius.core.ServerConfig;
import com.branonor.radius.core.SessionManager;
import com.branonor.radius.util.DetectOSUtils;
import com.sun.jna.Pointer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EAPSession {

	private static final Logger LOGGER = LoggerFactory.getLogger(EAPSession.class);

	private static final String PRF_LABEL = "client EAP encryption";
	private final int OUTGOING_READ_BUFFER = 4096;

	/** Default EAP-TLS fragment size (octets), used when no fragment size is configured. */
	private static final int DEFAULT_FRAGMENT_SIZE = 1024;

	/** Smallest fragment size a radius.eap.tls.fragmentSize override may select (octets). */
	private static final int MIN_FRAGMENT_SIZE = 128;

	/** Largest fragment size a radius.eap.tls.fragmentSize override may select (octets). */
	private static final int MAX_FRAGMENT_SIZE = 1400;

	/** Optional override for the largest EAP-TLS fragment body, clamped to the bounds above. */
	private static final String FRAGMENT_SIZE_KEY = "radius.eap.tls.fragmentSize";

	/** Buffer size for the decrypted TLS application data read from the SSL layer. */
	private final int MAX_TLS_APPDATA_CHUNK_SIZE = 9999;

	private boolean isInner;

	private SSLEndpoint endpoint;
	
	private String pKey;

	private String certs;
	
	public enum EAPSessionStates {
		EAP_SESSION_START,
		EAP_SESSION_REQUEST_PEAP,
		EAP_SESSION_PEAP_START,
		EAP_SESSION_PEAP_REQUEST,
		EAP_SESSION_PEAP,
		EAP_SESSION_PEAP_MORE,
		EAP_SESSION_REQUEST_GTC,
		EAP_SESSION_PEAP_GTC,
		EAP_SESSION_ACCEPT,
		EAP_SESSION_PEAP_ID,
		EAP_SESSION_PEAP_ACCEPT,
		EAP_SESSION_SUCCESS,
		EAP_SESSION_DENY,
		EAP_SESSION_PEAP_DENY,
		EAP_SESSION_FAILURE,
		// EAP-TLS (RFC 5216) - certificate authentication.
		EAP_SESSION_EAPTLS_START,
		EAP_SESSION_EAPTLS,
		EAP_SESSION_EAPTLS_ACK,
		EAP_SESSION_EAPTLS_ACCEPT,
		EAP_SESSION_EAPTLS_DENY
	}
	
	private byte id = 0x00;
	
	private EAPSession inner = null;

	private String factorMessage;
	
	private byte[] identity;
	
	private byte[] tlsMessage = new byte[0];
	
	private RadiusEventCallback gtcCallback = null;
	
	private TLVHandler tlvCallback = null;

	/** Authorizes the identity taken from an EAP-TLS client certificate. */
	private CertAuthHandler certCallback = null;

	private boolean isEapTls = false;

	/** True while assembling a multi-fragment EAP-TLS handshake message. */
	private boolean eapTlsReassembling = false;

	/** Set once OpenSSL reports the EAP-TLS handshake finished, the client's proof of its key included. */
	private boolean eapTlsHandshakeDone = false;

	/** Set once the session has been torn down by {@link #sslCleanUp()}. */
	private volatile boolean closed = false;

	/** True only when the RADIUS client is flagged to accept EAP-TLS (RFC 5216). */
	private boolean eapTlsAllowed = false;

	/** Outbound EAP-TLS handshake flight currently being fragmented to the peer. */
	private byte[] outboundFlight;

	/** Offset of the next EAP-TLS fragment within {@link #outboundFlight}. */
	private int outboundOffset;

	/** Size of the most recently sent EAP-TLS fragment body; the offset only advances once the
	 *  peer acknowledges that fragment, so an unacknowledged fragment is resent from the same
	 *  offset. */
	private int inFlightFragmentSize;

	/** Largest EAP-TLS fragment body sent to the peer, read from radius.eap.tls.fragmentSize. */
	private int fragmentSize = DEFAULT_FRAGMENT_SIZE;
	
	private ISSLSession sslSession;
	
	public byte[] keyingMaterial;

	private int messageCount;

	private int maxMsg;

	private EAPSessionStates state;

	private String userId;

	public EAPSession(String certs, String pKey, boolean inner, String factorMessage, RadiusEventCallback gtcCallback, TLVHandler tlvCallback, String userId, boolean isWindows) {
		this.state = EAPSessionStates.EAP_SESSION_START;
		this.pKey = pKey;
		this.certs = certs;
		this.gtcCallback = gtcCallback;
		this.tlvCallback = tlvCallback;
		this.userId = userId;
		this.factorMessage = factorMessage;
		this.isInner = inner;
		this.messageCount = 0;
		try {
			this.maxMsg = Integer.parseInt(ServerConfig.getInstance().getServerConfig("radius.eap.innerSessionMaxMessageQuantity"));
		} catch (NumberFormatException ex) { 
			this.maxMsg = 60; // default messages quantity
		}
		try {
			sslSession = createSSLSession(isWindows);
		} catch(NoClassDefFoundError | UnsatisfiedLinkError e) {
            LOGGER.error("Failed to load SSL Session", e);
		}
	}
	
	private ISSLSession createSSLSession(boolean isWindows){
		return isWindows ? new SSLSessionWindows() : new SSLSessionUnix();
	}

	private void startTLS() throws Exception {
		try {

			if (null == endpoint) {
				
				endpoint = new SSLEndpoint();
				
				sslSession.initSSLContext(endpoint, SSLTypes.SSL_v23, certs, pKey, 
						SSLTypes.PEM, SSLTypes.PEM, true);

				if (isEapTls) {

					// EAP-TLS: present the server certificate AND require + verify the client cert.
					String caBundlePath = ServerConfig.getInstance()
							.getServerConfig("radius.eap.tls.clientCaBundlePath");

					sslSession.enablePeerVerification(endpoint, caBundlePath);
				}
				
				sslSession.initSSLObject(endpoint, false, SSLTypes.BIO_MEM, true, true);	
			}
			
			if (!isEapTls && inner == null && !isInner()) {
				inner = new EAPSession(certs, pKey, true, factorMessage, gtcCallback, tlvCallback, userId, DetectOSUtils.isWindows());
			}
			sslSession.setState(endpoint);
		} catch (RuntimeException e) {
			LOGGER.error("Failed on Start TLS Session", e.getMessage());
		}
	}

	private void exportKeyingMaterial() throws EAPSessionException {

		int keyingMaterialSize = 64;
		ByteBuffer kmBuffer = ByteBuffer.allocate(keyingMaterialSize);
		byte[] prfLabel = PRF_LABEL.getBytes();
        Pointer session = sslSession.getSession(endpoint);

		if( session.equals(Pointer.NULL)) {
			throw new EAPSessionException("Failed to get SSL session object");
		}

		int result = sslSession.exportKeying(endpoint, kmBuffer.array(), keyingMaterialSize, prfLabel, 0, 0);

		if (result != 1) {
			throw new EAPSessionException("Failed to export keying material");
		}

		keyingMaterial = new byte[keyingMaterialSize];			
		System.arraycopy(kmBuffer.array(), 0, keyingMaterial, 0, keyingMaterialSize);
		
	}

	/** Drain the whole outbound TLS flight from the BIO, reading it in buffer-sized chunks. */
	private byte[] getOutgoingFlight() {
		try {
			ByteArrayOutputStream flight = new ByteArrayOutputStream();
			while (true) {
				ByteBuffer buf = ByteBuffer.allocate(this.OUTGOING_READ_BUFFER);
				int dataLength = sslSession.readFromBIO(endpoint, buf.array(), buf.array().length);

				if (dataLength > 0) {
					flight.write(buf.array(), 0, dataLength);
					// A full buffer means more data may still be waiting in the BIO.
					if (dataLength >= this.OUTGOING_READ_BUFFER) {
						continue;
					}
				}
				return flight.size() == 0 ? null : flight.toByteArray();
			}
		} catch(Exception e) {
            LOGGER.error("Call to getOutgoingFlight() - EAP data read error: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Build the next EAP-TLS request: the outbound handshake flight split into
	 * {@code fragmentSize}-octet fragments, walked by the client's ACKs. A first fragment
	 * that is followed by more declares the full TLS message length; every other fragment
	 * carries only its own size.
	 */
	private EAPPacket nextEapTlsFragment(byte packetId) throws EAPPacketException {

		int remaining = outboundFlight.length - outboundOffset;
		int size = Math.min(remaining, fragmentSize);
		boolean more = size < remaining;
		boolean firstFragment = outboundOffset == 0;

		byte[] chunk = new byte[size];
		System.arraycopy(outboundFlight, outboundOffset, chunk, 0, size);

		// The offset advances only when the peer ACKs this fragment; remember the size so an
		// unacknowledged fragment can be resent from the same offset.
		int totalLength = outboundFlight.length;
		inFlightFragmentSize = size;

		// The first fragment declares the total TLS message length only when it is not also
		// the last; an unfragmented message omits it entirely.
		boolean declareTotalLength = firstFragment && more;

		LOGGER.trace("EAP-TLS out: fragment " + size + "B at offset " + outboundOffset
				+ " of " + totalLength + "B, more=" + more + ".");

		return new EAPPacket(EAPConstants.EAP_CODE_REQUEST, packetId,
				EAPConstants.EAP_TYPE_EAPTLS, chunk, declareTotalLength ? totalLength : size,
				false, more, !declareTotalLength);
	}

	/** Drop the outbound flight and its fragment cursor once it needs no further walking. */
	private void clearOutboundFlight() {
		outboundFlight = null;
		outboundOffset = 0;
		inFlightFragmentSize = 0;
	}

	/** The client acknowledged the in-flight fragment; advance past it. */
	private void acknowledgeFragment() {
		outboundOffset += inFlightFragmentSize;
		inFlightFragmentSize = 0;
	}

	/**
	 * Reads the configured EAP-TLS fragment size (radius.eap.tls.fragmentSize), falling back
	 * to {@link #DEFAULT_FRAGMENT_SIZE} when unset or malformed and clamped to
	 * {@link #MIN_FRAGMENT_SIZE}..{@link #MAX_FRAGMENT_SIZE}.
	 */
	private int configuredFragmentSize() {
		int size = DEFAULT_FRAGMENT_SIZE;
		try {
			String configured = ServerConfig.getInstance().getServerConfig(FRAGMENT_SIZE_KEY);
			if (configured != null && !configured.trim().isEmpty()) {
				size = Integer.parseInt(configured.trim());
			}
		} catch (Exception e) {
			LOGGER.error("Bad "+ FRAGMENT_SIZE_KEY +"; using "+ DEFAULT_FRAGMENT_SIZE +".");
		}
		return Math.max(MIN_FRAGMENT_SIZE, Math.min(size, MAX_FRAGMENT_SIZE));
	}
	
	private byte[] getOutgoing() {
		try {
			ByteBuffer buf = ByteBuffer.allocate(this.OUTGOING_READ_BUFFER);
			int dataLength = sslSession.readFromBIO(endpoint, buf.array(), buf.array().length);
			
			if(dataLength <= 0) {
			    return null;
            }

			byte[] result = new byte[dataLength];
			buf.get(result, 0, dataLength);
			return result;
		} catch(Exception e) {
            LOGGER.error("Call to getOutgoing() - EAP data read error: " + e.getMessage());
			return null;
		}
		
	}
	
	byte[] addIncoming(byte[] msg) throws IOException, EAPSessionException {
		final int HDR_LENGTH = 4;
		final byte MSG_TYPE_RESPONSE = 0x02;
		
		sslSession.writeToBIO(endpoint, msg, msg.length);
		try {
			 sslSession.doHandshake(endpoint, false);
		 } catch (SSLWantReadException | SSLWantWriteException e) {
			 /*Ignore*/
		 }
		 ByteBuffer recvBuffer = ByteBuffer.allocate(MAX_TLS_APPDATA_CHUNK_SIZE);
		 int readBytes = sslSession.readFromSSL(endpoint, recvBuffer.array(), recvBuffer.array().length);
		 
		 if (readBytes <= 0) return null;
		 
		 byte[] data = new byte[readBytes];
		 System.arraycopy(recvBuffer.array(), 0, data, 0, readBytes);

		 // Evaluate incoming data to see if it is a EAP response, a GTC message or a TLV
		 byte msgType = data[0];
		 if (msgType == MSG_TYPE_RESPONSE) {
			
			 // treat as eap within eap
			 return inner.addMessage(data);
		 }
		 else if (msgType == 6) {
			// process through the GTC callback
			RadiusCallbackStatus check = gtcCallback.process(data, this.id);
			if (check == RadiusCallbackStatus.STATUS_SUCCESS)
				setState(EAPSessionStates.EAP_SESSION_PEAP_ACCEPT);
			else if(check == RadiusCallbackStatus.STATUS_SEND_NEXT_CHALLENGE)
				setState(EAPSessionStates.EAP_SESSION_PEAP_GTC);
			else
				setState(EAPSessionStates.EAP_SESSION_PEAP_DENY);
			return null;
		 }
		 else {
			// THIS SHOULD BE A TLV
			
			ByteBuffer msgBuf = ByteBuffer.allocate(HDR_LENGTH + data.length);
			msgBuf.put(MSG_TYPE_RESPONSE);
			msgBuf.put(data[1]);
			
			ByteBuffer msgLength = ByteBuffer.allocate(4).putInt(HDR_LENGTH + data.length);
			msgBuf.put(msgLength.array()[2]);
			msgBuf.put(msgLength.array()[3]);
			msgBuf.put(data);
			msgBuf.rewind();
			
			// this call will return null, because there is no next message after TLV
			byte[] response = inner.addMessage(msgBuf.array());
			if(response != null) {
			    throw new EAPSessionException("Error in the opaque (inner) session.");
			}
			
			return null;
		 }
		
	}
	
	/**
	 * Feed an EAP-TLS (RFC 5216) TLS-handshake message into the SSL endpoint. The data are
	 * raw TLS records, so there is no inner session; the handshake simply continues and its
	 * completion is detected in {@link #nextMessage()}.
	 */
	private void addIncomingEapTls(byte[] msg) throws IOException {
		sslSession.writeToBIO(endpoint, msg, msg.length);
		try {
			sslSession.doHandshake(endpoint, false);
			eapTlsHandshakeDone = true;
		} catch (SSLWantReadException | SSLWantWriteException e) {
			/* handshake continues across BIO pulls */
		}
	}

	/**
	 * Runs once the EAP-TLS handshake has no more outbound data: checks the OpenSSL verify
	 * result and the peer certificate, resolves the identity it names and hands it to the
	 * {@link CertAuthHandler}, then sets an accept/deny state. {@link #nextMessage()} turns
	 * that state into EAP-Success (with keying material) or EAP-Failure.
	 */
	void doEapTlsCertAuth() throws EAPSessionException {

		long verifyResult = sslSession.getVerifyResult(endpoint);
		byte[] certDer = sslSession.getPeerCertificateDer(endpoint);

		// Fail closed if the handshake is unfinished, or the peer certificate or a passing verify
		// result is absent.
		if (!eapTlsHandshakeDone || certDer == null || verifyResult != 0) {
			LOGGER.warn("EAP-TLS: client certificate chain verification failed (result="
					+ verifyResult + ", " + EapTlsCertUtil.verifyResultName(verifyResult)
					+ ", certificate " + (certDer == null ? "absent" : certDer.length + "B")
					+ ", handshake " + (eapTlsHandshakeDone ? "finished" : "unfinished") + ").");
			setState(EAPSessionStates.EAP_SESSION_EAPTLS_DENY);
			return;
		}

		X509Certificate clientCert = EapTlsCertUtil.parse(certDer);

		// Deny before even consulting the callback unless the certificate is an approved
		// client identity (see EapTlsCertUtil.hasClientAuthEku).
		if (clientCert != null && LOGGER.isDebugEnabled()) {
			LOGGER.debug("EAP-TLS: presented certificate " + EapTlsCertUtil.describe(clientCert) + ".");
		}
		if (clientCert == null || !EapTlsCertUtil.hasClientAuthEku(clientCert, true)) {
			LOGGER.warn("EAP-TLS: client certificate is unparseable or lacks the client-authentication EKU.");
			setState(EAPSessionStates.EAP_SESSION_EAPTLS_DENY);
			return;
		}

		// Deny before even consulting the callback when the certificate is revoked.
		if (!EapTlsRevocation.permits(clientCert)) {
			setState(EAPSessionStates.EAP_SESSION_EAPTLS_DENY);
			return;
		}

		EapTlsCertUtil.Identity identity = EapTlsCertUtil.resolveIdentity(clientCert);
		String certIdentity = identity.value;
		if (certIdentity == null || certIdentity.isEmpty()) {
			LOGGER.warn("EAP-TLS: could not extract an identity from the client certificate.");
			setState(EAPSessionStates.EAP_SESSION_EAPTLS_DENY);
			return;
		}
		LOGGER.info("EAP-TLS: identity '" + certIdentity + "' taken from " + identity.source + ".");

		// Record the authenticated identity on the session.
		setIdentity(certIdentity.getBytes(StandardCharsets.UTF_8));

		// Authorize the certificate-identified account; without a callback the session is denied.
		RadiusCallbackStatus status = RadiusCallbackStatus.STATUS_FAILURE;
		if (certCallback != null) {
			status = certCallback.process(certIdentity.getBytes(StandardCharsets.UTF_8), id);
		}
		LOGGER.info("EAP-TLS: authorization of '" + certIdentity + "' returned " + status + ".");
		setState(status == RadiusCallbackStatus.STATUS_SUCCESS
				? EAPSessionStates.EAP_SESSION_EAPTLS_ACCEPT
				: EAPSessionStates.EAP_SESSION_EAPTLS_DENY);
	}
	
	public byte[] nextMessage() throws EAPPacketException, EAPSessionException {
 
		EAPPacket packet = null;

		if (messageCount++ > maxMsg) {
			throw new EAPSessionException("User(" +userId+") session discarded due to excess of received messages ("+ maxMsg + "). " +
										  "This value can beconfigured through appliance.radius.properties with keyvalue radius.eap.innerSessionMaxMessageQuantity=X");
		}
		switch(state) {
			
		case EAP_SESSION_START:
			packet = new EAPPacket(
					EAPConstants.EAP_CODE_REQUEST,
					this.id, 
					EAPConstants.EAP_TYPE_IDENTITY,
					new byte[]{0x00},
					1,
					false,
					false,
					false);
			
			break;
			
		case EAP_SESSION_REQUEST_PEAP:
			packet = new EAPPacket(
					EAPConstants.EAP_CODE_REQUEST,
					this.id,
					EAPConstants.EAP_TYPE_NAK,
					new byte[]{EAPConstants.EAP_TYPE_PEAP},
					1,
					false,
					false,
					false);
			break;
		
		case EAP_SESSION_PEAP_REQUEST:
			try {
				this.startTLS();
			}catch(Exception e) {
				throw new EAPSessionException("Failed booting OpenSSL Driver: " + e.getMessage());
			}
			packet = new EAPPacket(
					EAPConstants.EAP_CODE_REQUEST,
					this.id,
					EAPConstants.EAP_TYPE_PEAP,
					new byte[]{},
					0,
					true,
					false,
					false);
			
			break;
			
		case EAP_SESSION_PEAP:
			byte[] outgoing = this.getOutgoing();
			if(outgoing != null) {
				packet = new EAPPacket(
						EAPConstants.EAP_CODE_REQUEST,
						this.id,
						EAPConstants.EAP_TYPE_PEAP,
						outgoing,
						outgoing.length,
						false,
						false,
						true);
				
			} else {
				byte[] innerMsg = inner.nextMessage();
				if(innerMsg != null) {
					try {
						this.sslSession.writeToSSL(endpoint, innerMsg, innerMsg.length);
						return this.nextMessage();
					} catch(Exception e) {
                        LOGGER.error("Error while recursive call of nextMessage(): " + e.getMessage());
						throw new EAPSessionException(e.getMessage());
					}
				} else {
					throw new EAPSessionException("Error in PEAP session (probably, in the inner EAP)");
				}
			}
			
			break;
			
		case EAP_SESSION_REQUEST_GTC:
            final int GTC_HEADER_LENGTH = 0x02;
			byte[] gtcMessage = SessionManager.lookupSession(userId).getPeapResponse().getBytes(StandardCharsets.UTF_8);
			int packetLength = gtcMessage.length + GTC_HEADER_LENGTH;
			packet = new EAPPacket(
					EAPConstants.EAP_CODE_REQUEST,
					this.id,
					(byte) 6,
					gtcMessage,
					packetLength,
					false,
					false,
					false);
			break;
			
		case EAP_SESSION_PEAP_GTC:
			inner.setState(EAPSessionStates.EAP_SESSION_REQUEST_GTC);
			setState(EAPSessionStates.EAP_SESSION_PEAP);
			return nextMessage();
	
		case EAP_SESSION_ACCEPT:
			packet = new EAPPacket(
					EAPConstants.EAP_CODE_REQUEST,
					this.id,
					EAPConstants.EAP_TYPE_TLV,
					new byte[]{0x01});
			break;
			
		case EAP_SESSION_PEAP_ID:
			inner.setState(EAPSessionStates.EAP_SESSION_START);
			setState(EAPSessionStates.EAP_SESSION_PEAP);
			return nextMessage();
			
		case EAP_SESSION_PEAP_ACCEPT:
			exportKeyingMaterial();
			inner.setState(EAPSessionStates.EAP_SESSION_ACCEPT);
			setState(EAPSessionStates.EAP_SESSION_PEAP);
			return nextMessage();
			
		case EAP_SESSION_SUCCESS:
			tlvCallback.process(new byte[] {}, this.id);
			return new byte[]{EAPConstants.EAP_CODE_SUCCESS};
						
		case EAP_SESSION_DENY:
			packet = new EAPPacket(
					EAPConstants.EAP_CODE_FAILURE,
					this.id,
					EAPConstants.EAP_TYPE_TLV,
					new byte[]{0x02});
			break;
			
		case EAP_SESSION_PEAP_DENY:
			inner.setState(EAPSessionStates.EAP_SESSION_DENY);
			setState(EAPSessionStates.EAP_SESSION_PEAP);
			return nextMessage();
				
		case EAP_SESSION_FAILURE:
			packet = new EAPPacket(
					EAPConstants.EAP_CODE_FAILURE,
					this.id,
					EAPConstants.EAP_TYPE_TLV,
					new byte[]{0x02});
			break;

		// ---- EAP-TLS (RFC 5216) ------------------------------------------------

		case EAP_SESSION_EAPTLS_START:
			// Boot OpenSSL: TLS server context with peer verification + the client-CA bundle.
			try {
				this.startTLS();
			} catch (Exception e) {
				throw new EAPSessionException("Failed booting OpenSSL Driver for EAP-TLS: " + e.getMessage());
			}
			// "EAP Type = EAP-TLS (13), Flags = START (S)".
			packet = new EAPPacket(
					EAPConstants.EAP_CODE_REQUEST,
					this.id,
					EAPConstants.EAP_TYPE_EAPTLS,
					new byte[]{},
					0,
					true,
					false,
					false);
			setState(EAPSessionStates.EAP_SESSION_EAPTLS);
			break;

		case EAP_SESSION_EAPTLS:

			if (outboundFlight != null && outboundOffset < outboundFlight.length) {

				// The previous fragment was not the last: send the next one without pulling a
				// new flight.
				packet = nextEapTlsFragment(this.id);
				break;
			}

			// No flight is in flight - pull the next one from OpenSSL.
			clearOutboundFlight();
			byte[] tlsOut = getOutgoingFlight();
			if (tlsOut != null) {
				outboundFlight = tlsOut;
				outboundOffset = 0;
				fragmentSize = configuredFragmentSize();
				LOGGER.debug("EAP-TLS out: new flight of " + tlsOut.length
						+ "B, fragment size " + fragmentSize + "B.");
				packet = nextEapTlsFragment(this.id);
				break;
			}

			// Nothing to send and nothing in flight - the handshake has ended or stalled. Authenticate
			// the verified client certificate of a finished handshake; the resulting accept/deny
			// state is turned into EAP-Success / EAP-Failure by the recursive call below.
			doEapTlsCertAuth();
			return nextMessage();

		case EAP_SESSION_EAPTLS_ACK:
			// Zero-length EAP-TLS request with no flags, asking the client for its next fragment.
			packet = new EAPPacket(
					EAPConstants.EAP_CODE_REQUEST,
					this.id,
					EAPConstants.EAP_TYPE_EAPTLS,
					new byte[]{},
					0,
					false,
					false,
					false);
			setState(EAPSessionStates.EAP_SESSION_EAPTLS);
			break;

		case EAP_SESSION_EAPTLS_ACCEPT:
			// The client certificate verified AND its identity was authorized. Only now derive
			// the keying material and close the EAP method with EAP-Success.
			exportKeyingMaterial();
			return new byte[]{EAPConstants.EAP_CODE_SUCCESS};

		case EAP_SESSION_EAPTLS_DENY:
			// No Type or Type-Data on Failure. A reject carries no keys.
			packet = new EAPPacket(
					EAPConstants.EAP_CODE_FAILURE,
					this.id,
					(byte) 0,
					new byte[]{});
			break;

		default:
			throw new EAPSessionException("Unknown session state");
		}
			
		byte[] fullPacket = packet.render();
		
		if(this.isInner()) {
			byte[] strippedPacket = Arrays.copyOfRange(fullPacket, 4, fullPacket.length);
			return strippedPacket;
		}
		
		return fullPacket;
	}
	
	public byte[] addMessage(byte[] data) throws EAPSessionException {

		byte code = data[0];
		byte identifier = data[1];
		ByteBuffer lenConv = ByteBuffer.wrap(new byte[]{0x00, 0x00, data[2], data[3]});
		int length = lenConv.getInt();
		byte eapType = data[4];
		
		// skip checking id for inner session
		if(!this.isInner()) {
			if (this.id!=0 && identifier != this.id) {
			    LOGGER.error("Response ID (" +identifier+ ") does not match request ID (" + this.id + ")");
				return null;
			}
		}
		
		if (length != data.length) {
            LOGGER.error("EAP Packet is malformed: actual data length " +data.length+  " does not match in-packet length " + length);
			throw new EAPSessionException("Malformed EAP Packet: invalid length field value");
		}
	
		if (code == EAPConstants.EAP_CODE_REQUEST) {
			throw new EAPSessionException("Wrong client type! Probably, there is another RADIUS server on the other side.");
		}
		
		if (code == EAPConstants.EAP_CODE_RESPONSE) {
			
			final int EAP_HDR_LENGTH = 0x05;
			final int EAP_DATA_START_POS = 0x05;
			this.id++;
			
			switch (eapType) {
				case EAPConstants.EAP_TYPE_NAK:
					byte desiredType = selectNakType(data, EAP_DATA_START_POS, eapTlsAllowed);
					LOGGER.info("EAP negotiation: peer offered type(s) ["
							+ describeNakTypes(data, EAP_DATA_START_POS)
							+ "], eapTlsAllowed=" + eapTlsAllowed
							+ ", selected type " + (desiredType & 0xFF) + ".");

					if (desiredType == EAPConstants.EAP_TYPE_PEAP ) {
						if (isEapTls) {
							// The peer fell back from EAP-TLS to PEAP: discard the provisional
							// EAP-TLS endpoint.
							discardEapTlsAttempt();
						}
						setState(EAPSessionStates.EAP_SESSION_PEAP_REQUEST);
					}
					else if (desiredType == EAPConstants.EAP_TYPE_EAPTLS ) {
						// EAP-TLS (RFC 5216) is reachable only when the client is flagged to accept
						// it (eapTlsAllowed).
						if (!eapTlsAllowed) {
							throw new EAPSessionException("EAP-TLS is not enabled for this RADIUS client. Enable it on the client entry to allow certificate authentication.");
						}
						isEapTls = true;
						setState(EAPSessionStates.EAP_SESSION_EAPTLS_START);
					}
					else {
						String error = "Unexpected NAK type: " + desiredType
								+ ". Supported methods are PEAP (" + EAPConstants.EAP_TYPE_PEAP
								+ ") and EAP-TLS (" + EAPConstants.EAP_TYPE_EAPTLS + ").";
						throw new EAPSessionException(error);
					}
					
					break;
					
				case EAPConstants.EAP_TYPE_IDENTITY:
					
					setState(EAPSessionStates.EAP_SESSION_REQUEST_GTC);
					byte[] identity = new byte[data.length-EAP_HDR_LENGTH];
					System.arraycopy(data, EAP_DATA_START_POS, identity, 0, data.length-EAP_HDR_LENGTH);
					this.setIdentity(identity);

					break;
					
				case EAPConstants.EAP_TYPE_PEAP:
					
					byte tlsFlags = data[EAP_DATA_START_POS];
					byte[] challengeData = deframeTlsRecord(data);

					// Extend the record in progress while the peer is still sending fragments.
					this.tlsMessage = appendFragment(this.tlsMessage, challengeData,
							this.getState() == EAPSessionStates.EAP_SESSION_PEAP_MORE);
					
					if ((tlsFlags & 0x40) == 0x40) {
						setState(EAPSessionStates.EAP_SESSION_PEAP_MORE);
						
					}else {
						setState(EAPSessionStates.EAP_SESSION_PEAP);
						if (this.tlsMessage!=null) {
							if (endpoint != null) {
								try {
									byte[] response = this.addIncoming(this.tlsMessage);
									if (response != null) return response;
								} catch (IOException e) {
									throw new EAPSessionException(e.getMessage());
								}
							} else {
								setState(EAPSessionStates.EAP_SESSION_PEAP_REQUEST);
							}
						} else {
							setState(EAPSessionStates.EAP_SESSION_PEAP_ID);
						}
					}
					break;
				
				case EAPConstants.EAP_TYPE_EAPTLS:

					// EAP-TLS (RFC 5216): no inner EAP session, no tunnel - the EAP-TLS Data are
					// raw TLS records fed straight into OpenSSL.
					byte tlsFlagsEapTls = data[EAP_DATA_START_POS];
					this.tlsMessage = appendFragment(
							this.tlsMessage, deframeTlsRecord(data), eapTlsReassembling);

					if ((tlsFlagsEapTls & 0x40) == 0x40) {
						// More Fragments set: acknowledge this fragment with a zero-length request
						// and let the client send the next.
						eapTlsReassembling = true;
						setState(EAPSessionStates.EAP_SESSION_EAPTLS_ACK);
					} else {
						eapTlsReassembling = false;
						setState(EAPSessionStates.EAP_SESSION_EAPTLS);
						if (this.tlsMessage.length == 0 && outboundFlight != null) {
							// Bare ACK of the server's in-flight fragment.
							acknowledgeFragment();
						} else {
							// A full response to the server flight: acknowledge it wholesale and
							// feed the reassembled record(s) to OpenSSL.
							clearOutboundFlight();
							LOGGER.debug("EAP-TLS in: " + this.tlsMessage.length + "B TLS record.");
							try {
								this.addIncomingEapTls(this.tlsMessage);
							} catch (IOException e) {
								throw new EAPSessionException(e.getMessage());
							}
						}
					}
					break;
					
				case EAPConstants.EAP_TYPE_TLV:
					final int TLV_HDR_LENGTH = 0x02;
					byte[] header = new byte[TLV_HDR_LENGTH];
					System.arraycopy(data, EAP_DATA_START_POS, header, 0, TLV_HDR_LENGTH);
					boolean isHeaderOk = (header[0] == EAPConstants.MS_RESULT_HEADER[0]) && (header[1] == EAPConstants.MS_RESULT_HEADER[1]);
					// check if we have the exact size of MS_RESULT_TLV
					if(data.length == 11 && isHeaderOk) {
	 					if(data[data.length-1] == 0x01 && this.getState() == EAPSessionStates.EAP_SESSION_ACCEPT) {
	 						setState(EAPSessionStates.EAP_SESSION_SUCCESS);
	 					} else {
	 						setState(EAPSessionStates.EAP_SESSION_FAILURE);
	 					}
	 				} else {
	 					throw new EAPSessionException("Unsupported TLV type.");
	 				}
					break;
					
				default:
					
					throw new RuntimeException("Unknown session state!");
			}
			
		}
		
		return null;

	}

	/**
	 * Reduce one inbound EAP-TLS method response of the form {@code [EAP header][flags]
	 * [optional 4-byte total-message-length][TLS record data]} to the TLS record data,
	 * skipping whichever of the six- or ten-octet preamble the Length Included flag implies.
	 * Shared by the PEAP and EAP-TLS cases.
	 */
	private static byte[] deframeTlsRecord(byte[] data) throws EAPSessionException {

		final int flags = data[5] & 0xFF;
		final int tlsDataPosition = 5 + 1 + ((flags & 0x80) == 0x80 ? 4 : 0);

		if (data.length < tlsDataPosition) {
			throw new EAPSessionException("Truncated EAP-TLS packet: " + data.length
					+ " bytes with a " + tlsDataPosition + "-byte header.");
		}

		byte[] record = new byte[data.length - tlsDataPosition];
		System.arraycopy(data, tlsDataPosition, record, 0, record.length);
		return record;
	}

	/**
	 * Append a received fragment body to the record being reassembled. A single-fragment
	 * message begins a fresh record; a continuation extends the one in progress.
	 */
	private byte[] appendFragment(byte[] record, byte[] fragment, boolean continuing) {
		if (!continuing) {
			return fragment;
		}
		ByteBuffer appender = ByteBuffer.allocate(record.length + fragment.length);
		appender.put(record);
		appender.put(fragment);
		return appender.array();
	}

	/** Tear down a provisional EAP-TLS attempt after the peer fell back to PEAP. */
	private void discardEapTlsAttempt() {
		if (endpoint != null && endpoint.ssl != null) {
			sslSession.shutdown(endpoint);
		}
		endpoint = null;
		isEapTls = false;
		tlsMessage = new byte[0];
		eapTlsReassembling = false;
		eapTlsHandshakeDone = false;
		clearOutboundFlight();
		LOGGER.info("EAP negotiation: peer fell back from EAP-TLS to PEAP; the EAP-TLS endpoint was discarded.");
	}

	public void sslCleanUp() {
		closed = true;
		if (endpoint != null && endpoint.ssl != null) {
			sslSession.shutdown(endpoint);
		}
	}

	public boolean isClosed() {
		return closed;
	}

	/**
	 * Pick the authentication type from a Legacy NAK (Type 3). EAP-TLS is chosen when the
	 * client is allowed to use it and the peer offers it; otherwise the first offered type
	 * other than EAP-TLS.
	 */
	static byte selectNakType(byte[] data, int typesStart, boolean eapTlsAllowed) {
		if (data == null || data.length <= typesStart) {
			throw new IllegalArgumentException("Legacy NAK carries no desired authentication type.");
		}

		// Prefer EAP-TLS only when the client is flagged to use it, otherwise the first non-EAP-TLS type.
		for (int i = typesStart; i < data.length; i++) {
			boolean isEapTls = data[i] == EAPConstants.EAP_TYPE_EAPTLS;
			if (eapTlsAllowed && isEapTls) {
				return EAPConstants.EAP_TYPE_EAPTLS;
			}
			if (!eapTlsAllowed && !isEapTls) {
				return data[i];
			}
		}

		// No preferred type offered: fall back to the first one.
		return data[typesStart];
	}

	private static String describeNakTypes(byte[] data, int typesStart) {
		StringBuilder sb = new StringBuilder();
		for (int i = typesStart; i < data.length; i++) {
			sb.append(sb.length() == 0 ? "" : ",").append(data[i] & 0xFF);
		}
		return sb.toString();
	}

	/**
	 * Flag the session's RADIUS client to accept EAP-TLS; {@link #addMessage(byte[])} reads
	 * it to decide whether a NAK may start EAP-TLS.
	 */
	public void setEapTlsAllowed(boolean eapTlsAllowed) {
		this.eapTlsAllowed = eapTlsAllowed;
	}

	public static String toHexString(byte[] data) {
		StringBuilder hex = new StringBuilder("0x");
		if (data != null) {
			for (byte aData : data) {
				String digit = Integer.toString(aData & 0xff, 16);
				if (digit.length() < 2) {
					hex.append('0');
				}
				hex.append(digit);
			}
		}
		return hex.toString();
	}
	
	private void printCurrentEAPState() {
		String msg = "[EAP FSM state";
		if (isInner) msg += " (Inner (opaque) session) ] = "; else msg += " (Regular (PEAP) session) ] = ";

		String state = "Unknown";

		switch (this.getState()) {
			case EAP_SESSION_START:
				state = "EAP_SESSION_START";
				break;
			case EAP_SESSION_REQUEST_PEAP:
				state = "EAP_SESSION_REQUEST_PEAP";
				break;
			case EAP_SESSION_PEAP_START:
				state = "EAP_SESSION_PEAP_START";
				break;
			case EAP_SESSION_PEAP_REQUEST:
				state = "EAP_SESSION_PEAP_REQUEST";
				break;
			case EAP_SESSION_PEAP:
				state = "EAP_SESSION_PEAP";
				break;
			case EAP_SESSION_PEAP_MORE:
				state = "EAP_SESSION_PEAP_MORE";
				break;
			case EAP_SESSION_REQUEST_GTC:
				state = "EAP_SESSION_REQUEST_GTC";
				break;
			case EAP_SESSION_PEAP_GTC:
				state = "EAP_SESSION_PEAP_GTC";
				break;
			case EAP_SESSION_ACCEPT:
				state = "EAP_SESSION_ACCEPT";
				break;
			case EAP_SESSION_PEAP_ID:
				state = "EAP_SESSION_PEAP_ID";
				break;
			case EAP_SESSION_PEAP_ACCEPT:
				state = "EAP_SESSION_PEAP_ACCEPT";
				break;
			case EAP_SESSION_SUCCESS:
				state = "EAP_SESSION_SUCCESS";
				break;
			case EAP_SESSION_DENY:
				state = "EAP_SESSION_DENY";
				break;
			case EAP_SESSION_PEAP_DENY:
				state = "EAP_SESSION_PEAP_DENY";
				break;
			case EAP_SESSION_FAILURE:
				state = "EAP_SESSION_FAILURE";
				break;
		}

	}
	
	public boolean isInner() {
		return isInner;
	}

	public EAPSessionStates getState() {
		return state;
	}

	public void setState(EAPSessionStates state) {
		this.state = state;
	}

	public byte getId() {
		return id;
	}

	public byte[] getIdentity() {
		return identity;
	}

	public void setIdentity(byte[] identity) {
		this.identity = identity;
	}

	public void setCertCallback(CertAuthHandler certCallback) {
		this.certCallback = certCallback;
	}

	/** Inject an SSL session double; package-private so the EAP-TLS flight loop is unit-testable. */
	void setSslSessionForTest(ISSLSession sslSession) {
		this.sslSession = sslSession;
	}

	public boolean isEapTls() {
		return isEapTls;
	}

	/** Whether the EAP-TLS (RFC 5216) method was denied. */
	public boolean isEapTlsDenied() {
		return state == EAPSessionStates.EAP_SESSION_EAPTLS_DENY;
	}

}
