/*
 * Runs one side of an EAP conversation as a state machine: addMessage parses a peer Response and
 * picks the next state, and nextMessage renders the request that state calls for. The outer
 * session carries PEAP over OpenSSL memory BIOs through an ISSLSession: received TLS bytes are
 * written into the BIO, and decrypted application data is handed to an inner session that startTLS
 * creates. The inner session's requests are encrypted with writeToSSL and read back out of the BIO
 * as the next PEAP payload. The outer session drives the inner one by setting its state through
 * bridging states, and callers are expected to alternate addMessage and nextMessage.
 */
package com.branonor.eap.session;

import com.branonor.eap.misc.RadiusCallbackStatus;
import com.branonor.eap.misc.RadiusEventCallback;
import com.branonor.eap.misc.TLVHandler;
import com.branonor.eap.openssl.ISSLSession;
import com.branonor.eap.openssl.SSLEndpoint;
import com.branonor.eap.openssl.SSLSessionUnix;
import com.branonor.eap.openssl.SSLSessionWindows;
import com.branonor.eap.openssl.SSLTypes;
import com.branonor.eap.openssl.SSLWantReadException;
import com.branonor.eap.packet.EAPConstants;
import com.branonor.eap.packet.EAPPacket;
import com.branonor.eap.packet.EAPPacketException;
import com.branonor.radius.core.ServerConfig;
import com.branonor.radius.core.SessionManager;
import com.branonor.radius.util.DetectOSUtils;
import com.sun.jna.Pointer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EAPSession {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(EAPSession.class);

    /**
     * Label handed to the keying-material export; it is turned into bytes with the platform
     * default charset.
     */
    private static final String PRF_LABEL = "client EAP encryption";
    
    /**
     * At most this many bytes of pending TLS output are taken from the BIO per getOutgoing call.
     */
    private final int OUTGOING_READ_BUFFER         = 4096;
    /**
     * Upper bound on decrypted application data taken from the SSL object per addIncoming call.
     */
    private final int MAX_TLS_APPDATA_CHUNK_SIZE   = 9999;
    /**
     * True for the tunnelled session: it skips the identifier check in addMessage and strips the
     * 4-byte EAP header from what nextMessage returns.
     */
    private boolean isInner;
    /**
     * Stays null until the first startTLS; addMessage uses that null to tell whether TLS has been
     * started yet.
     */
    private SSLEndpoint endpoint;
    private String pKey;
    private String certs;
    private EAPSessionStates state;

    /**
     * Some states name a request for nextMessage to render, while PEAP_GTC, PEAP_ID, PEAP_ACCEPT
     * and PEAP_DENY are bridging states: the outer nextMessage turns them into a state on the
     * inner session and then recurses.
     */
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
        EAP_SESSION_FAILURE
    }

    /**
     * Identifier of the next request. addMessage increments it on every Response, and as a byte it
     * wraps from 127 to -128; the outer identifier check is skipped while it is 0.
     */
    private byte id = 0;
    /**
     * Only a non-inner session gets one, so nesting stops at a single level.
     */
    private EAPSession inner = null;
    private String factorMessage;
    private byte [] identity;
    private boolean handshake;
    /**
     * Reassembly buffer for fragmented TLS data, paired with the announced total length, where -1
     * means none was announced.
     */
    private byte [] tlsMessage = new byte[0];
    private int tlsMessageLength = -1;
    private RadiusEventCallback gtcCallback = null;
    private TLVHandler tlvCallback = null;
    private ISSLSession sslSession;
    /**
     * Filled with 64 bytes by exportKeyingMaterial once the inner session is accepted.
     */
    public byte[] keyingMaterial;
    /**
     * Counts nextMessage calls, recursive ones included, against maxMsg.
     */
    private int messageCount;
    private int maxMsg;
    private String userId;

    /**
     * Any non-numeric configured limit, null included since Integer.parseInt(null) throws
     * NumberFormatException, falls back to 60 messages.
     */
    public EAPSession(String certPath, String pKeyPath, boolean isInner, String factorMessage, RadiusEventCallback gtc, TLVHandler tlv,
                      String userId, boolean isWindows) {
        this.state = EAPSessionStates.EAP_SESSION_START;
        this.pKey = pKeyPath;
        this.certs = certPath;
        this.gtcCallback = gtc;
        this.tlvCallback = tlv;
        this.userId = userId;
        this.factorMessage = factorMessage;
        this.isInner = isInner;
        this.messageCount = 0;
        try {
            this.maxMsg = Integer.parseInt(ServerConfig.getInstance().getServerConfig("radius.eap.innerSessionMaxMessageQuantity"));
        } catch (NumberFormatException e) {
            this.maxMsg = 60;
        }
        // A native library that fails to load is only logged, and sslSession is then left null.
        try {
            this.sslSession = this.createSSLSession(isWindows);
        } catch (NoClassDefFoundError | UnsatisfiedLinkError e) {
            LOGGER.error("Failed to load SSL Session", e);
        }
    }

    private ISSLSession createSSLSession(boolean isWindows) {
        return isWindows ? new SSLSessionWindows() : new SSLSessionUnix();
    }

    /**
     * The endpoint, SSL context and SSL object are built only on the first call; later calls just
     * reset the handshake flag and call setState. RuntimeExceptions are logged rather than
     * rethrown, so nextMessage still goes on to send the PEAP start packet.
     */
    private void startTLS() throws Exception {
        try {
            if(endpoint == null) {
                endpoint = new SSLEndpoint();
                sslSession.initSSLContext(endpoint, SSLTypes.SSL_v23, certs, pKey, SSLTypes.PEM, SSLTypes.PEM, true);
                sslSession.initSSLObject(endpoint, false, SSLTypes.BIO_MEM, true, true); 
            }

            // Clearing the flag makes the next addIncoming drive doHandshake again.
            handshake = false;

            if(inner == null && this.isInner() == false) {
                inner = new EAPSession(this.certs, this.pKey, true, this.factorMessage, this.gtcCallback, this.tlvCallback, this.userId, DetectOSUtils.isWindows());
            }
            sslSession.setState(endpoint);
        } catch (RuntimeException e) {
            LOGGER.error("Failed on Start TLS Session: {}", e.getMessage());
        }
    }

    /**
     * Needs an established TLS session: it reads 64 bytes under PRF_LABEL into the buffer's
     * backing array and treats any result other than 1 as failure.
     */
    private void exportKeyingMaterial() throws EAPSessionException {

        final int keyingMaterialSize = 64;
        ByteBuffer kmBuffer = ByteBuffer.allocate(keyingMaterialSize);
        byte[] prfLabel = PRF_LABEL.getBytes();

        Pointer session = sslSession.getSession(endpoint);
        if (session == Pointer.NULL) {
            throw new EAPSessionException("Failed to get SSL session object");
        }

        int result = sslSession.exportKeying(endpoint, kmBuffer.array(), keyingMaterialSize, prfLabel, 0, 0);
        if(result != 1){
            throw new EAPSessionException("Failed to export keying material");
        }
        // The native call writes straight into the backing array, so copy from there
        this.keyingMaterial = new byte[keyingMaterialSize];
        System.arraycopy(kmBuffer.array(),0,this.keyingMaterial,0,keyingMaterialSize);
    }

    /**
     * Returns null both when the BIO holds nothing (length <= 0) and on error. nextMessage reads
     * that null as nothing pending and turns to the inner session. buf.get copies from position 0,
     * so the first dataLength bytes are taken.
     */
    private byte[] getOutgoing() {
        try {
            // create receiver buffer for BIO and read data
            ByteBuffer buf = ByteBuffer.allocate(OUTGOING_READ_BUFFER);
            int dataLength = sslSession.readFromBIO(endpoint, buf.array(), buf.array().length);
            if( dataLength <= 0 ) return null;
            byte [] result = new byte[dataLength];
            buf.get(result,0, dataLength);
            return result;
        } catch (Exception e) {
            LOGGER.error("Call to getOutgoing() - EAP data read error: " + e.getMessage() );
            return null;
        }
    }

    /**
     * Feeds one reassembled TLS message to OpenSSL and routes any decrypted payload. It returns
     * null when nothing needs an immediate reply, so the caller's next nextMessage drains the BIO.
     */
    private byte[] addIncoming(byte[] msg) throws IOException, EAPSessionException {
        int HDR_LENGTH = 4;
        byte MSG_TYPE_RESPONSE = (byte)2;

        /* 1. write encrypted RADIUS data to OpenSSL's BIO */
        sslSession.writeToBIO(endpoint, msg, msg.length);

        /* 2. do the TLS handshake if not completed */
        if (!handshake) {
            try {
                // The handshake flag becomes true only when OpenSSL signals that it wants to read.
                // After that, doHandshake is skipped and nextMessage passes !handshake as its last
                // packet flag.
                sslSession.doHandshake(endpoint, false);
            } catch (SSLWantReadException e) {
                // OpenSSL asks for more data; stop driving the handshake explicitly
                handshake = true;
            }
        }

        /* 3. Read decrypted application data */
        ByteBuffer recvBuffer = ByteBuffer.allocate(MAX_TLS_APPDATA_CHUNK_SIZE);
        int readBytes = sslSession.readFromSSL(endpoint, recvBuffer.array(), recvBuffer.array().length);
        // While the handshake is still running there is usually no application data, so null tells
        // addMessage to wait for nextMessage to send the TLS output.
        if (readBytes <= 0) return null;
        byte[] data = new byte[readBytes];
        System.arraycopy(recvBuffer.array(),0, data,0,readBytes);

        // The first decrypted byte picks the route: 2 is a full EAP Response with its own header,
        // 6 is the GTC type that REQUEST_GTC also uses, and anything else gets a header built for
        // it.
        byte msgType = data[0];

        if (msgType == MSG_TYPE_RESPONSE) {
            // A complete EAP response goes straight into the inner PEAP session
            return inner.addMessage(data);
        }

        if (msgType == 6) {
            // The callback's verdict becomes a bridging state: success leads to PEAP_ACCEPT,
            // another challenge to PEAP_GTC and anything else to PEAP_DENY. The next outer
            // nextMessage forwards it to the inner session.
            RadiusCallbackStatus check = gtcCallback.process(data, this.id);
            if(check == RadiusCallbackStatus.STATUS_SUCCESS) {
                setState(EAPSessionStates.EAP_SESSION_PEAP_ACCEPT);
            } else {
                if (check == RadiusCallbackStatus.STATUS_SEND_NEXT_CHALLENGE) {
                    setState(EAPSessionStates.EAP_SESSION_PEAP_GTC);
                } else {
                    setState(EAPSessionStates.EAP_SESSION_PEAP_DENY);
                }
            }

            return null;
        }

        // otherwise wrap the headerless data in an EAP response header
        // before passing it to the inner session
        ByteBuffer msgBuf = ByteBuffer.allocate(HDR_LENGTH + data.length);
        msgBuf.put(MSG_TYPE_RESPONSE);
        msgBuf.put(data[1]);
        ByteBuffer msgLength = ByteBuffer.allocate(4).putInt(HDR_LENGTH + data.length);
        msgBuf.put(msgLength.array()[2]);
        msgBuf.put(msgLength.array()[3]);
        msgBuf.put(data);

        msgBuf.rewind();

        // A non-null reply from the inner session is treated as an error, because its requests are
        // meant to come out of nextMessage.
        byte [] response = inner.addMessage(msgBuf.array());
        if(response != null) {
            throw new EAPSessionException("Error in the opaque (inner) session.");
        } else return null;
    }

    /**
     * Example with maxMsg 60: counts 0 through 60 pass, so the 62nd call throws. Recursive calls
     * made for bridging states also count.
     */
    public byte[] nextMessage() throws EAPPacketException, EAPSessionException {

        EAPPacket packet = null;

        if(messageCount++>maxMsg){
            throw new EAPSessionException("User("+userId+") session discarded due to excess of received messages ("+maxMsg +"). This value can beconfigured through appliance.radius.properties with keyvalue radius.eap.innerSessionMaxMsgQuantity=X");
        }

        switch (state) {
            // Identity request with a one-byte zero payload.
            case EAP_SESSION_START:
                packet = new EAPPacket(
                        EAPConstants.EAP_CODE_REQUEST,
                        this.id,
                        EAPConstants.EAP_TYPE_IDENTITY,
                        new byte[]{0},
                        1,
                        false,
                        false,
                        false
                );
                break;

            // Built with the NAK type and the PEAP type as its only payload byte.
            case EAP_SESSION_REQUEST_PEAP:
                packet = new EAPPacket(
                        EAPConstants.EAP_CODE_REQUEST,
                        this.id,
                        EAPConstants.EAP_TYPE_NAK,
                        new byte[]{EAPConstants.EAP_TYPE_PEAP},
                        1,
                        false,
                        false,
                        false
                );
                break;

            // Starts or restarts TLS, then sends an empty PEAP request. This is the only six-flag
            // request built with the sixth constructor flag set.
            case EAP_SESSION_PEAP_REQUEST:
                try {
                    this.startTLS();
                } catch (Exception e) {
                    throw new EAPSessionException("Failed booting OpenSSL Driver: " + e.getMessage());
                }

                packet = new EAPPacket(
                        EAPConstants.EAP_CODE_REQUEST,
                        this.id,
                        EAPConstants.EAP_TYPE_PEAP,
                        new byte[0],
                        0,
                        true,
                        false,
                        false
                );
                break;

            // Pending TLS output always goes first. Only when the BIO is empty is the inner
            // session asked for its next message, which is encrypted into the BIO. The recursive
            // call then reads the resulting record out as the payload.
            case EAP_SESSION_PEAP:
                byte[] outgoing;
                if ((outgoing = getOutgoing()) != null){
                    packet = new EAPPacket(
                            EAPConstants.EAP_CODE_REQUEST,
                            this.id,
                            EAPConstants.EAP_TYPE_PEAP,
                            outgoing,
                            outgoing.length,
                            false,
                            false,
                            !this.handshake
                    );
                }
                else {
                    byte [] innerMsg;

                    if((innerMsg = inner.nextMessage()) != null) {
                        try {
                            sslSession.writeToSSL(endpoint, innerMsg, innerMsg.length);
                            return this.nextMessage();
                        } catch (Exception e) {
                            LOGGER.error("Error while recursive call of nextMessage(): " + e.getMessage());
                            throw new EAPSessionException(e.getMessage());
                        }
                    } else {
                        throw new EAPSessionException("Error in PEAP session (probably, in the inner EAP)");
                    }
                }
                break;

            // The GTC prompt text comes from the user's session in SessionManager. The length
            // passed is the payload plus a 2-byte header, so a 20-byte prompt gives 22.
            case EAP_SESSION_REQUEST_GTC:
                int GTC_HEADER_LENGTH = 2;

                byte [] gtcMessage = SessionManager.lookupSession(this.userId).getPeapResponse().getBytes(StandardCharsets.UTF_8);
                int packetLength = gtcMessage.length + GTC_HEADER_LENGTH;
                packet = new EAPPacket(
                        EAPConstants.EAP_CODE_REQUEST,
                        this.id,
                        (byte) 6,
                        gtcMessage,
                        packetLength,
                        false,
                        false, false
                );
                break;

            // Each bridging case sets the inner state, returns the outer session to PEAP and
            // recurses, so the inner request is produced, encrypted and returned within the same
            // call.
            case EAP_SESSION_PEAP_GTC:
                inner.setState(EAPSessionStates.EAP_SESSION_REQUEST_GTC);
                this.setState(EAPSessionStates.EAP_SESSION_PEAP);
                return this.nextMessage();

            // The TLV payload byte 1 is the value addMessage later expects in the peer's TLV
            // result before it sets SUCCESS.
            case EAP_SESSION_ACCEPT:
                packet = new EAPPacket(
                        EAPConstants.EAP_CODE_REQUEST,
                        this.id,
                        EAPConstants.EAP_TYPE_TLV,
                        new byte[]{1}
                );
                break;

            case EAP_SESSION_PEAP_ID:
                inner.setState(EAPSessionStates.EAP_SESSION_START);
                this.setState(EAPSessionStates.EAP_SESSION_PEAP);
                return this.nextMessage();

            case EAP_SESSION_PEAP_ACCEPT:
                // Keying material is exported before the inner accept is produced, so a failed
                // export aborts the call with an exception.
                this.exportKeyingMaterial();
                inner.setState(EAPSessionStates.EAP_SESSION_ACCEPT);
                this.setState(EAPSessionStates.EAP_SESSION_PEAP);
                return this.nextMessage();

            // Runs the TLV callback and returns a single code byte instead of a rendered packet,
            // so inner stripping does not apply here.
            case EAP_SESSION_SUCCESS:
                tlvCallback.process(new byte[0], this.id);
                return new byte[]{EAPConstants.EAP_CODE_SUCCESS};

            case EAP_SESSION_DENY:
                // DENY and FAILURE both send a Failure code with TLV payload byte 2.
                packet = new EAPPacket(
                        EAPConstants.EAP_CODE_FAILURE,
                        this.id,
                        EAPConstants.EAP_TYPE_TLV,
                        new byte[]{2}
                );
                break;

            case EAP_SESSION_PEAP_DENY:
                inner.setState(EAPSessionStates.EAP_SESSION_DENY);
                this.setState(EAPSessionStates.EAP_SESSION_PEAP);
                return this.nextMessage();

            case EAP_SESSION_FAILURE:
                packet = new EAPPacket(
                        EAPConstants.EAP_CODE_FAILURE,
                        this.id,
                        EAPConstants.EAP_TYPE_TLV,
                        new byte[]{2}
                );
                break;

            default:
                throw new EAPSessionException("Unknown session state");
        }
        // The inner session drops code, identifier and the two length bytes. A 9-byte rendered
        // packet therefore returns bytes 4 to 8, which is 5 bytes.
        byte[] fullPacket = packet.render();
        if(isInner()) {
            byte[] strippedPacket = Arrays.copyOfRange(fullPacket, 4, fullPacket.length);
            return strippedPacket;
        } else {
            return fullPacket;
        }
    }

    /**
     * Validates the 4-byte header, then, for Responses only, dispatches on the type byte. Codes
     * other than Request and Response fall through and return null.
     */
    public byte[] addMessage(byte[] data) throws EAPSessionException {

        if (data == null || data.length < 4) {
            throw new EAPSessionException("Malformed EAP Packet: packet is shorter than the EAP header");
        }

        byte code = data[0];
        byte identifier = data[1];
        // The length is big-endian in bytes 2 and 3: 00 2A gives 42, which must equal data.length
        // exactly.
        ByteBuffer lenConv = ByteBuffer.wrap(new byte[]{0, 0, data[2], data[3]});
        int length = lenConv.getInt();

        // For the outer session, a mismatched identifier is logged and dropped without a state
        // change. The check is skipped while id is still 0.
        if(!this.isInner() && this.id != 0 && identifier != this.id) {
            LOGGER.error("Response ID (" + identifier + ") does not match request ID (" + this.id + ")");
            return null;
        }

        if (length != data.length) {
            LOGGER.error("EAP Packet is malformed: actual data length " + data.length + " does not match in-packet length " + length);
            throw new EAPSessionException("Malformed EAP Packet: invalid length field value");
        }

        if(code == EAPConstants.EAP_CODE_REQUEST){
            throw new EAPSessionException("Wrong client type! Probably, there is another RADIUS server on the other side.");
        }

        if (code == EAPConstants.EAP_CODE_RESPONSE) {
            int EAP_HDR_LENGTH = 5;
            int EAP_DATA_START_POS = 5;
            if (data.length < EAP_HDR_LENGTH) {
                throw new EAPSessionException("Malformed EAP Packet: missing EAP type");
            }
            byte eapType = data[4];
            // The identifier is advanced before dispatch, so it has already moved on even if a
            // later check throws.
            id++;
            switch (eapType) {
                case EAPConstants.EAP_TYPE_TLV:
                    int TLV_HDR_LENGTH =2;
                    if (data.length < EAP_HDR_LENGTH + TLV_HDR_LENGTH) {
                        throw new EAPSessionException("Unsupported TLV type.");
                    }
                    // get TLV type
                    byte[] header = new byte[2];
                    System.arraycopy(data, EAP_HDR_LENGTH, header, 0, TLV_HDR_LENGTH);
                    boolean isHeaderOk = ( (  header[0]== EAPConstants.MS_RESULT_HEADER[0]) && (header[1]==EAPConstants.MS_RESULT_HEADER[1]));
                    // Accepted only as exactly 11 bytes: a 5-byte header plus 6 TLV bytes, whose
                    // first two must match MS_RESULT_HEADER. A final byte of 1 leads to SUCCESS
                    // only from ACCEPT; every other value or state leads to FAILURE.
                    if(data.length == EAP_DATA_START_POS+6 && (isHeaderOk) ){
                        if (data[data.length - 1] == 1 && this.getState() == EAPSessionStates.EAP_SESSION_ACCEPT){
                            this.setState(EAPSessionStates.EAP_SESSION_SUCCESS);
                        }
                        else {
                            this.setState(EAPSessionStates.EAP_SESSION_FAILURE);
                        }
                        break;
                    } else {
                        throw new EAPSessionException("Unsupported TLV type.");
                    }
                case EAPConstants.EAP_TYPE_IDENTITY:
                    this.setState(EAPSessionStates.EAP_SESSION_REQUEST_GTC);
                    // Everything after the 5-byte header is the identity, which may be empty for a
                    // 5-byte packet.
                    byte [] identity = new byte[data.length - EAP_DATA_START_POS];
                    System.arraycopy(data, EAP_DATA_START_POS, identity, 0, data.length - EAP_DATA_START_POS);
                    this.setIdentity(identity);
                    break;

                case EAPConstants.EAP_TYPE_PEAP:
                    if (data.length < EAP_DATA_START_POS + 1) {
                        throw new EAPSessionException("Malformed EAP Packet: missing TLS flags");
                    }
                    // Flags 0x80 mean a 4-byte length follows the flags. Example: flags C0 with
                    // length 00 00 05 DC announce 1500 bytes, and the TLS data starts at offset
                    // 10.
                    byte tlsFlags = data[EAP_DATA_START_POS];
                    byte [] tlsMessage;
                    int declaredLength = -1;

                    // length-included flag: a 4-byte TLS message length follows the flags
                    if ((tlsFlags & (byte)0x80) == (byte)0x80) {
                        if (data.length < EAP_DATA_START_POS + 5) {
                            throw new EAPSessionException("Malformed EAP Packet: missing TLS message length");
                        }
                        ByteBuffer tlsLenBytes = ByteBuffer.wrap(new byte[]{data[EAP_DATA_START_POS + 1], data[EAP_DATA_START_POS + 2], data[EAP_DATA_START_POS + 3], data[EAP_DATA_START_POS + 4]});
                        tlsLenBytes.rewind();
                        declaredLength = tlsLenBytes.getInt();
                        if (declaredLength < 0) {
                            throw new EAPSessionException("Malformed EAP Packet: invalid TLS message length");
                        }

                        int actualDataLength = data.length - EAP_DATA_START_POS - 5;

                        tlsMessage = new byte[actualDataLength];
                        System.arraycopy(data, EAP_DATA_START_POS + 5, tlsMessage, 0, actualDataLength);
                    } else {
                        int actualDataLength = data.length - EAP_DATA_START_POS - 1;
                        tlsMessage = new byte[actualDataLength];
                        System.arraycopy(data, EAP_DATA_START_POS + 1, tlsMessage, 0, actualDataLength);
                    }
                    // Continuation fragments are appended, bounded by the length announced in the
                    // first fragment. With 1500 announced and 1000 held, a fragment longer than
                    // 500 bytes is rejected.
                    if (this.getState() == EAPSessionStates.EAP_SESSION_PEAP_MORE){
                        if (this.tlsMessageLength >= 0 && tlsMessage.length > this.tlsMessageLength - this.tlsMessage.length) {
                            throw new EAPSessionException("Malformed EAP Packet: TLS fragments exceed the announced message length");
                        }
                        ByteBuffer appender = ByteBuffer.allocate(this.tlsMessage.length + tlsMessage.length);
                        appender.put(this.tlsMessage);
                        appender.put(tlsMessage);
                        this.tlsMessage = appender.array();
                    } else {
                        if (declaredLength >= 0 && tlsMessage.length > declaredLength) {
                            throw new EAPSessionException("Malformed EAP Packet: TLS data exceeds the announced message length");
                        }
                        // A first fragment replaces the buffer and records the declared length, or
                        // -1 when none was given.
                        this.tlsMessageLength = declaredLength;
                        this.tlsMessage = tlsMessage;
                    }

                    // more-fragments flag
                    if ((tlsFlags & (byte)0x40) ==  (byte)0x40) {
                        if (this.tlsMessageLength < 0) {
                            throw new EAPSessionException("Malformed EAP Packet: fragmented TLS message without message length");
                        }
                        this.setState(EAPSessionStates.EAP_SESSION_PEAP_MORE);
                        break;
                    } else {
                        this.setState(EAPSessionStates.EAP_SESSION_PEAP);
                        if(this.tlsMessage != null){
                            // With no endpoint, TLS has not started yet, so the next nextMessage
                            // goes through startTLS via PEAP_REQUEST.
                            if(endpoint != null){
                                try {
                                    byte[] response = this.addIncoming(this.tlsMessage);
                                    if(response == null) {
                                        break;
                                    }
                                    else return response;
                                } catch (IOException e) {
                                    throw new EAPSessionException(e.getMessage());
                                }
                            } else {
                                this.setState(EAPSessionStates.EAP_SESSION_PEAP_REQUEST);
                                break;
                            }
                        } else {
                            this.setState(EAPSessionStates.EAP_SESSION_PEAP_ID);
                            break;
                        }
                    }

                case EAPConstants.EAP_TYPE_NAK:
                    if (data.length < EAP_DATA_START_POS + 1) {
                        throw new EAPSessionException("Malformed EAP Packet: missing NAK type");
                    }
                    byte desiredType = data[EAP_DATA_START_POS];

                    // PEAP is the only alternative method accepted; any other NAK type ends the
                    // session with an exception.
                    if (desiredType == EAPConstants.EAP_TYPE_PEAP) {
                        this.setState(EAPSessionStates.EAP_SESSION_PEAP_REQUEST);
                    } else {
                        String error = "Unexpected NAK type: " + desiredType + ". This may occur if NetMotion XE Server has Authentication Mode set to \"Multi-factor\" or \"Unattended\". " +
                                "Currently, EAP-TLS within a PEAP session is not supported!";
                        throw new EAPSessionException(error);
                    }
                    break;

                default:
                    // An unrecognised EAP type raises an unchecked RuntimeException, not an
                    // EAPSessionException.
                    throw new RuntimeException("Unknown session state!");
            }
        }
        return null;
    }

    /**
     * Shutdown is attempted only once an endpoint and its SSL object exist, so calling this before
     * TLS started does nothing.
     */
    public void sslCleanUp() {
        if (endpoint != null && endpoint.ssl != null) {
            sslSession.shutdown(endpoint);
        }
    }

    /**
     * Lower-case hex with a 0x prefix, two digits per byte: {0x0A, 0xFF} gives "0x0aff", and null
     * or empty input gives just "0x".
     */
    public static String toHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder("0x");

        if (bytes == null) {
            return hex.toString();
        }

        for (byte aByte : bytes) {
            String digit = Integer.toString(aByte & 0xFF, 16);
            if (digit.length() < 2) {
                hex.append('0');
            }
            hex.append(digit);
        }
        return hex.toString();
    }

    private void printCurrentEAPState() {
        String msg = "[EAP FSM state";
        if(this.isInner) msg += " (Inner (opaque) session) ] = ";
        else msg += " (Regular (PEAP) session) ] = ";

        String state = "Unknown";
        switch (this.getState()) {
            case EAP_SESSION_START: state = "EAP_SESSION_START"; break;
            case EAP_SESSION_REQUEST_PEAP: state = "EAP_SESSION_REQUEST_PEAP"; break;
            case EAP_SESSION_PEAP_START: state = "EAP_SESSION_PEAP_START"; break;
            case EAP_SESSION_PEAP_REQUEST: state = "EAP_SESSION_PEAP_REQUEST"; break;
            case EAP_SESSION_PEAP: state = "EAP_SESSION_PEAP"; break;
            case EAP_SESSION_PEAP_MORE: state = "EAP_SESSION_PEAP_MORE"; break;
            case EAP_SESSION_REQUEST_GTC: state = "EAP_SESSION_REQUEST_GTC"; break;
            case EAP_SESSION_PEAP_GTC: state = "EAP_SESSION_PEAP_GTC"; break;
            case EAP_SESSION_ACCEPT: state = "EAP_SESSION_ACCEPT"; break;
            case EAP_SESSION_PEAP_ID: state = "EAP_SESSION_PEAP_ID"; break;
            case EAP_SESSION_PEAP_ACCEPT: state = "EAP_SESSION_PEAP_ACCEPT"; break;
            case EAP_SESSION_SUCCESS: state = "EAP_SESSION_SUCCESS"; break;
            case EAP_SESSION_DENY: state = "EAP_SESSION_DENY"; break;
            case EAP_SESSION_PEAP_DENY: state = "EAP_SESSION_PEAP_DENY"; break;
            case EAP_SESSION_FAILURE: state = "EAP_SESSION_FAILURE"; break;
            default: break;
        }
    }

    public boolean isInner() {
        return isInner;
    }

    public EAPSessionStates getState() {
        return state;
    }

    /**
     * No transition check is made here, which is how the outer session forces states onto its
     * inner session.
     */
    public void setState(EAPSessionStates state) {
        this.state = state;
    }

    public byte getId() {
        return this.id;
    }

    public byte [] getIdentity() {
        return this.identity;
    }

    public void setIdentity(byte [] identity) {
        this.identity = identity;
    }

}
