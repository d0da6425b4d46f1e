/*
 * Runs RADIUS authentication on its own UDPListener and drives one EAP exchange per supplicant,
 * built on the tinyradius RadiusServer. Each Access-Request is mapped to a session key, which
 * selects a SessionContainer from a concurrent map. That container's EAPSession is then fed under
 * a lock on the container. Depending on the handler flags and any EAP error, the reply is an
 * Access-Challenge carrying the next EAP message, an Access-Reject carrying EAP Failure, or an
 * Access-Accept carrying EAP Success and MPPE keys. Subclasses supply the GTC and EAP-TLS checks.
 * A server certificate and key loaded by resetServerCertKey sit in static fields until
 * persistPeapKeys writes them to the PEM paths that EAPSession reads.
 */
package com.branonor.radius.server;

import com.branonor.eap.misc.MPPEUtils;
import com.branonor.eap.misc.RadiusCallbackStatus;
import com.branonor.eap.packet.EAPConstants;
import com.branonor.eap.packet.EAPPacket;
import com.branonor.eap.packet.EAPPacketException;
import com.branonor.eap.session.EAPSession;
import com.branonor.radius.core.ClientAddress;
import com.branonor.radius.core.SupplicantKey;
import com.branonor.radius.core.UDPListener;
import com.branonor.radius.server.exceptions.SACertificateException;

import java.io.ByteArrayInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.util.io.pem.PemObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tinyradius.attribute.RadiusAttribute;
import org.tinyradius.packet.AccessRequest;
import org.tinyradius.packet.RadiusPacket;
import org.tinyradius.util.RadiusException;
import org.tinyradius.util.RadiusServer;

/**
 * RADIUS server that drives EAP sessions and delegates the actual credential
 * checks to subclasses.
 */
public abstract class SARadiusServer extends RadiusServer {

    private static final Logger logger = LoggerFactory.getLogger(SARadiusServer.class);
    
    static {
        // If the class cannot be found, the error is only logged and this class still finishes
        // loading.
        try {
            // Required to setup RadiusPacketType
            Class.forName("com.branonor.radius.server.SAAccessRequest");
        } catch (ClassNotFoundException e) {
            logger.error("Initialization error", e);
        }
    }
    
    /**
     * Receives authentication datagrams and resolves their shared secrets; its active flag backs
     * isRunning and is cleared by stop.
     */
    private UDPListener udpListener;
    
    public SARadiusServer() {
        udpListener = new UDPListener();
    }
    /**
     * Starts the program's own listener for authentication; tinyradius's auth thread, which would
     * close an auth socket never opened, is not used.
     */
    @Override
    public void start(boolean listenAuth, boolean listenAcct) {
        if (listenAuth) {
            listenAuth();
        }
        // Authentication is passed as false so tinyradius only starts accounting, and only when
        // listenAcct is true.
        super.start(false, listenAcct);
    }

    /**
     * Starts the Radius Server
     */
    protected void listenAuth() {
        udpListener.init();
        udpListener.start();
    }
    
    /**
     * Stops the Radius Server
     */
    public void stop() {
        // Only the listener's active flag is cleared, which is what isRunning reports.
        udpListener.setActive(false);
    }

    /**
     * Only the bytes from offset to offset plus length are decoded; a datagram with offset 0 and
     * length 120 yields a 120-byte array. It is decoded with the secret the listener resolves for
     * the sender.
     */
    public RadiusPacket makeRadiusPacket(DatagramPacket packet) throws IOException, RadiusException {
        return SAAccessRequest.decodeRequestPacket(Arrays.copyOfRange(packet.getData(), packet.getOffset(),
                packet.getOffset() + packet.getLength()), udpListener.resolveSharedSecret(packet));
    }

    @Override
    public DatagramPacket makeDatagramPacket(RadiusPacket packet, String sharedSecret, InetAddress address, int port,
                                             RadiusPacket request) throws IOException {
        return super.makeDatagramPacket(packet, sharedSecret, address, port, request);
    }

    /**
     * Handles an incoming Access-Request. Returns null if the request could not
     * be handled.
     *
     * @param accessRequest, client
     */
    public RadiusPacket accessRequestReceived(AccessRequest accessRequest, InetSocketAddress client) {
        // The challenge message is passed as null, so a new SessionContainer falls back to its
        // default prompt. Any exception is logged and null is returned.
        logger.debug("Received Access-Request:\n" + accessRequest);
        RadiusPacket packet = null;
        try {
            packet = accessRequestReceivedImpl(accessRequest, client, null,
                    udpListener.resolveSharedSecret(accessRequest, client));
        } catch (Exception e) {
            logger.error("Failed to handle request: " + accessRequest, e);
        }
        logger.debug("Answer:\n" + packet + "\n");
        return packet;
    }

    // thread-safe map of the active EAP sessions, keyed by the unique user id
    private final ConcurrentHashMap<String, SessionContainer> sessions  = new ConcurrentHashMap<>();
    /**
     * Shared by all instances; it supplies the random part of State values through
     * createChallengeID.
     */
    private static final SecureRandom randomByte = new SecureRandom();

    /**
     * This is the central method that is used to facilitate the getChallenge,
     * processUserSecurityResponse, and all phases of the eap method.
     *
     * @param ar
     * @return
     * @throws RadiusException
     */
    public RadiusPacket accessRequestReceivedImpl(AccessRequest ar,
                                                  InetSocketAddress client, String challengeMsg, String sharedSecret) throws RadiusException {
        // The empty plaintext is used only by the non-EAP branch's verifyPassword call.
        String plaintext = "";
        // The reply stays a reject for a non-EAP request whose password check fails.
        int type = RadiusPacket.ACCESS_REJECT;
        boolean isEAPError = false;
        byte[] eapResponse = null;

        // Sessions are keyed per client, user name and supplicant rather than by
        // the user name alone.
        String userID = getUniqueUserId(ar, client);
        // A request decoded as another AccessRequest type throws ClassCastException here, which
        // accessRequestReceived catches and turns into a null reply.
        SAAccessRequest accessRequest = (SAAccessRequest) ar;

        if (accessRequest.isAuthEAPFamily()) {
            // computeIfAbsent creates at most one container per key, so retransmissions share one
            // session; the synchronized block then serializes work on it.
            SessionContainer container = sessions.computeIfAbsent(userID,
                    key -> new SessionContainer(key, challengeMsg, ar, client, this));
            synchronized (container) {
                // A late EAP packet from the client may reference a session we have
                // already finished and cleared. Drop and reject it rather than
                // resurrecting a closed session (EAP state-machine violation).
                if (container.session.isClosed()) {
                    logger.warn("Discarding a late EAP packet for a finished session: " + userID);
                    // The two-argument remove deletes only this container, so a newer container
                    // stored under the same key survives.
                    sessions.remove(userID, container);
                    RadiusPacket stale = new SARadiusPacket(RadiusPacket.ACCESS_REJECT,
                            accessRequest.getPacketIdentifier());
                    copyProxyState(accessRequest, stale);
                    return stale;
                }
                try {
                    // Without an EAP-Message the session is simply asked for its next message.
                    // Otherwise the reply from addMessage is used, and nextMessage is the fallback
                    // when that reply is null.
                    if (accessRequest.getEapMessage() == null) {
                        eapResponse = container.session.nextMessage();
                    } else {
                        byte[] msg = container.session.addMessage(accessRequest.getEapMessage());
                        if (msg != null) {
                            eapResponse = msg;
                        } else {
                            eapResponse = container.session.nextMessage();
                        }
                    }
                } catch (Exception | LinkageError e) {
                    // Any exception or linkage error marks the exchange as failed, which below
                    // leads to cleanup, an EAP Failure and an Access-Reject.
                    logger.error("Eap processing error", e);
                    isEAPError = true;
                }

                // Access is granted when the GTC check passed and a TLV was received,
                // or when the EAP-TLS certificate check passed.
                boolean authorized = (container.gtc.isGTCCheckPassed() && container.tlv.hasReceivedTLV())
                        || container.certAuth.isCertCheckPassed();

                // Fail closed: granting Access-Accept requires exported keying material.
                if (authorized && !isEAPError && container.session.keyingMaterial == null) {
                    logger.error("Refusing to accept " + userID
                            + ": authorization succeeded but no keying material was exported.");
                    isEAPError = true;
                }

                if (authorized && !isEAPError) {
                    type = RadiusPacket.ACCESS_ACCEPT;

                    // The Accept reuses the request's packet identifier so the RADIUS client can
                    // pair reply and request.
                    RadiusPacket answer = new SARadiusPacket(type, accessRequest.getPacketIdentifier());
                    ArrayList<byte[]> keys = new ArrayList<>();

                    try {
                        // If key derivation throws, keys stays an empty list and addMPPE still
                        // runs with it.
                        keys = MPPEUtils.getMPPEKeys(container.session.keyingMaterial);
                    } catch(Exception e){
                        logger.error(e.getMessage());
                    }

                    try {
                        // The shared secret is turned into bytes with the platform default charset
                        // and used together with the request authenticator.
                        answer = MPPEUtils.addMPPE(
                                answer,
                                keys,
                                sharedSecret.getBytes(),
                                accessRequest.getAuthenticator()
                        );
                    } catch (NoSuchAlgorithmException e) {
                        logger.error(e.getMessage());
                    }

                    // The Success packet reuses the identifier of the supplicant's last response
                    // (the session has already counted one past it) so the supplicant matches it.
                    byte id = (byte) (container.session.getId() - 1);

                    try {
                        // EAP code 3: Success
                        eapResponse = new EAPPacket(EAPConstants.EAP_CODE_SUCCESS, id, (byte)0, new byte[0]).render();
                    } catch(EAPPacketException e){
                        throw new RadiusException(e.getMessage());
                    }
                    // The Success packet is appended as one or more EAP-Message attributes after
                    // the MPPE attributes.
                    answer = addEapResponse(answer, eapResponse);
                    // Proxy-State from the request is copied so a proxy can match the reply.
                    copyProxyState(accessRequest, answer);

                    // End SSL session and clean up.
                    container.session.sslCleanUp();
                    // The session is cleaned up before the entry is removed, so a later request
                    // with this key gets a fresh container from computeIfAbsent.
                    sessions.remove(userID, container);

                    return answer;
                }

                // Any terminal failure ends the session: an EAP error, a failed GTC check, EAP-TLS
                // denied, or a failed certificate check. The Failure packet then replaces whatever
                // eapResponse held.
                if (isEAPError || container.gtc.isGTCCheckFailure() || container.session.isEapTlsDenied() || container.certAuth.isCertCheckFailure()) {
                    container.session.sslCleanUp();
                    sessions.remove(userID, container);

                    try {
                        // EAP code 4: Failure, with the identifier of the last response as for Success
                        eapResponse = new EAPPacket(EAPConstants.EAP_CODE_FAILURE, (byte) (container.session.getId() - 1), (byte)0, new byte[0]).render();
                    } catch(EAPPacketException e){
                        throw new RadiusException(e.getMessage());
                    }

                    type = RadiusPacket.ACCESS_REJECT;
                } else {
                    // With no decision yet, a challenge carries the session's next message to
                    // continue the exchange.
                    type = RadiusPacket.ACCESS_CHALLENGE;
                }
            }
        } else if (accessRequest.verifyPassword(plaintext)) {
            // A non-EAP request whose password verifies against the empty plaintext gets an
            // Access-Challenge rather than an Accept.
            type = RadiusPacket.ACCESS_CHALLENGE;
        }

        final RadiusPacket answer;
        // A challenge whose session produced no message (eapResponse null) goes out without any
        // EAP-Message attribute.
        if (accessRequest.isAuthEAPFamily() && eapResponse != null) {
            answer = addEapResponse(new SARadiusPacket(type, accessRequest.getPacketIdentifier()), eapResponse);
        } else {
            answer = new SARadiusPacket(type, accessRequest.getPacketIdentifier());
        }
        copyProxyState(accessRequest, answer);

        return answer;
    }

    /**
     * Resolves the per-client/per-user/per-supplicant session key.
     * See {@link SupplicantKey}.
     */
    public String getUniqueUserId(AccessRequest accessRequest, InetSocketAddress client) {
        // The key is a slash, the resolved client address, a slash, the user name, then whatever
        // SupplicantKey.of appends. A null user name becomes the text "null".
        String key = "/" + ClientAddress.resolve(accessRequest, client)
                + "/" + accessRequest.getUserName()
                + SupplicantKey.of(accessRequest);
        // The guard keeps SupplicantKey.describe from running unless debug logging is on.
        if (logger.isDebugEnabled()) {
            logger.debug("Session key " + key + " (" + SupplicantKey.describe(accessRequest) + ").");
        }
        return key;
    }

    public static RadiusPacket addEapResponse(RadiusPacket answer, byte[] eapResponse) {
        // A RADIUS attribute value holds at most 253 bytes, so longer messages are split in order.
        // A 600-byte message gives two 253-byte chunks plus a 94-byte rest. An exactly 253-byte
        // message takes the single-attribute branch, and a 506-byte one yields two chunks and no
        // rest.
        if (eapResponse.length > MAX_EAP_MSG_LENGTH) {
            int fullParts = eapResponse.length / MAX_EAP_MSG_LENGTH;
            int rest = eapResponse.length % MAX_EAP_MSG_LENGTH;
            for (int i = 0; i < fullParts; ++i) {
                byte[] chunk = new byte[MAX_EAP_MSG_LENGTH];
                System.arraycopy(eapResponse, i * MAX_EAP_MSG_LENGTH, chunk,0, MAX_EAP_MSG_LENGTH);
                RadiusAttribute eapMsg = new RadiusAttribute(EAP_MESSAGE, chunk);
                answer.addAttribute(eapMsg);
            }
            if (rest != 0) {
                byte[] chunk = new byte[rest];
                System.arraycopy(eapResponse, eapResponse.length - rest,
                        chunk,0, rest);
                RadiusAttribute eapMsg = new RadiusAttribute(EAP_MESSAGE, chunk);
                answer.addAttribute(eapMsg);
            }
        } else {
            RadiusAttribute eapMsg = new RadiusAttribute(EAP_MESSAGE, eapResponse);
            answer.addAttribute(eapMsg);
        }
        return answer;
    }

    @Override
    protected RadiusPacket handlePacket(InetSocketAddress localAddress, InetSocketAddress remoteAddress,
                                        RadiusPacket request, String sharedSecret) throws RadiusException, IOException {
        // EAP replies are built by accessRequestReceivedImpl. A reply from the tinyradius path
        // that carries EAP-Message makes this method throw rather than return it.
        RadiusPacket result = super.handlePacket(localAddress, remoteAddress, request, sharedSecret);
        if (result != null) {
            if (result.getAttribute(result.getDictionary().getAttributeTypeByName("EAP-Message")
                    .getTypeCode()) != null) {
                throw new RuntimeException("Unused code path. Should not reach here");
            }
        }
        return result;
    }

    public String createChallengeID() {
        // Sixteen random bytes encode to a 24-character Base64 string.
        byte[] b = new byte[16];
        randomByte.nextBytes(b);
        return Base64.encodeBase64String(b);
    }

    public RadiusPacket addSupplementaryEAPAttributes(String secret, String message, RadiusPacket response,
                                                      RadiusPacket request, String innerSes) {
        // The Reply-Message is added only to non-Accept replies and is encoded as ASCII.
        if (response.getPacketType() != RadiusPacket.ACCESS_ACCEPT) {
            response.addAttribute(new RadiusAttribute(response.getDictionary().getAttributeTypeByName("Reply-Message").getTypeCode(),
                    message.getBytes(Charset.forName("ASCII"))));
        }
        // State holds the inner session value, a tab, then a fresh random challenge id. The
        // authenticator is set only after all attributes are added.
        response.addAttribute(new RadiusAttribute(response.getDictionary().getAttributeTypeByName("State").getTypeCode(),
                (innerSes + "\t" + createChallengeID()).getBytes(StandardCharsets.UTF_8)));
        return SARadiusPacket.createAndSetHMACAuthenticator(secret, request.getAuthenticator(), response);
    }

    /**
     * Not supported; always throws.
     *
     * @param userName
     */
    public String getUserPassword(String userName) {
        throw new RuntimeException("Don't call get this");
    }

    public static void persistPeapKeys() throws IOException {
        // With no pending key there is nothing to write, so calls after a successful persist do
        // nothing until resetServerCertKey runs again.
        if (peapPrivateKey == null) return;
        JcaPEMWriter out = new JcaPEMWriter(new FileWriter(KEY_PATH));
        out.writeObject(new PemObject("PRIVATE KEY", peapPrivateKey.getEncoded()));
        out.close();
        out = new JcaPEMWriter(new FileWriter(CERT_PATH));
        out.writeObject(peapCert);
        out.close();
        // Only the private key is cleared; peapCert keeps the last loaded certificate.
        peapPrivateKey = null;
    }

    /**
     * Loads the certificate and private key from a PKCS12 blob into the
     * class-level fields for later persistence by {@link #persistPeapKeys()}.
     *
     * @param byteArray
     * @param password
     * @return a summary of the certificate's subject and issuer
     */
    public static String resetServerCertKey(byte[] byteArray, String password) throws SACertificateException {
        // read raw data
        X509Certificate cert = null;
        // The first alias that is a key entry with a non-empty chain supplies the chain. privKey
        // is overwritten by every key entry visited, including skipped ones without a chain. If no
        // alias qualifies, certsList stays empty and get(0) throws IndexOutOfBoundsException,
        // which the catch below does not list.
        PrivateKey privKey = null;
        try {
            try (ByteArrayInputStream pfxStream = new ByteArrayInputStream(byteArray)) {
                // get key store
                KeyStore pkcs12 = KeyStore.getInstance("PKCS12");
                pkcs12.load(pfxStream, password.toCharArray());
                ArrayList<Certificate> certsList = new ArrayList<>();
                Enumeration<String> aliases = pkcs12.aliases();
                while (aliases.hasMoreElements()) {
                    String aliasName = aliases.nextElement();
                    if (!pkcs12.isKeyEntry(aliasName)) {
                        continue;
                    }
                    privKey = (PrivateKey) pkcs12.getKey(aliasName, password.toCharArray());
                    Certificate[] certs = pkcs12.getCertificateChain(aliasName);
                    if (certs == null || certs.length <= 0) {
                        continue;
                    }
                    for (int i = 0; i < certs.length; i++) {
                        certsList.add(certs[i]);
                    }
                    break;
                }
                // The first chain element is re-parsed through an X.509 factory to obtain an
                // X509Certificate.
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                ByteArrayInputStream bais = new ByteArrayInputStream(certsList.get(0).getEncoded());
                cert = (X509Certificate) cf.generateCertificate(bais);
            }
        } catch (IOException|NoSuchAlgorithmException|CertificateException|KeyStoreException|UnrecoverableKeyException e ) {
            throw new SACertificateException(e);
        }

        // The static fields change only after parsing succeeds and are shared by every server
        // instance.
        peapPrivateKey = privKey;
        peapCert = cert;

        // getName returns the RFC 2253 form, most specific attribute first. For a subject
        // "CN=radius,O=Example" and an issuer "CN=Root,O=Example", the result is "Subject: radius;
        // Issuer: Root". A first attribute that is not CN is kept whole.
        String[] subStrs = cert.getSubjectX500Principal().getName().split(",");
        String[] issuerStrs = cert.getIssuerX500Principal().getName().split(",");
        String issuerStr = issuerStrs[0].startsWith("CN=") ? issuerStrs[0].substring(3) : issuerStrs[0];
        return "Subject: " + (subStrs[0].startsWith("CN=") ? subStrs[0].substring(3) : subStrs[0]) + "; " + 
                "Issuer: " + issuerStr;
    }

    /**
     * Called by SessionContainer's handlers. STATUS_SUCCESS and STATUS_FAILURE set the pass and
     * fail flags, while any other status leaves both false so the exchange keeps going.
     */
    abstract protected RadiusCallbackStatus processPeapGTC(String userName, AccessRequest accessRequest,
                                              InetSocketAddress client, String input, EAPSession ses);

    abstract protected RadiusCallbackStatus processEapTlsCert(String userName, String certIdentity,
                                                              AccessRequest accessRequest, InetSocketAddress client, EAPSession ses);

    /**
     * 79 is the RADIUS EAP-Message attribute type.
     */
    private static final int EAP_MESSAGE = 79;

    /**
     * 253 is the largest attribute value: the 255-byte maximum minus the type and length bytes.
     */
    private static final int MAX_EAP_MSG_LENGTH = 253;

    private static final String CERT_FOLDER;

    public static final String KEY_PATH;

    public static final String CERT_PATH;

    private static PrivateKey peapPrivateKey = null;

    private static X509Certificate peapCert = null;

    static {
        // The PEM files live in the folder named by this system property, or in the working
        // directory when it is unset.
        String dirFolder = System.getProperty("radius.directory.folder");
        CERT_FOLDER = dirFolder != null ? dirFolder : ".";
        KEY_PATH = CERT_FOLDER + "/server-key.pem";
        CERT_PATH = CERT_FOLDER + "/server-cert.pem";
    }

    public void clearEapSession(String key) {
        // Removing first and cleaning up under the container's lock keeps cleanup from overlapping
        // a request being processed. An unknown key does nothing.
        SessionContainer sc = sessions.remove(key);
        if (sc != null) {
            synchronized (sc) {
                sc.session.sslCleanUp();
            }
        }
    }

    public boolean isRunning() {
        return udpListener.getActive();
    }

    public void refreshSharedSecret() {
        udpListener.refreshSharedSecret();
    }

    public boolean awaitReady(long timeoutMs) throws InterruptedException {
        return udpListener.awaitReady(timeoutMs);
    }

    public String getSharedSecret(InetSocketAddress client) {
        // The client argument is ignored; every client gets the listener's single server secret.
        return udpListener.getRadiusServerSharedSecret();
    }

    // Requests dropped unprocessed: their next retransmission is not taken as a duplicate.
    private final ConcurrentHashMap.KeySetView<String, Boolean> forgottenPackets = ConcurrentHashMap.newKeySet();

    @Override
    public boolean isPacketDuplicate(RadiusPacket packet, InetSocketAddress address) {
        // A forgotten key is consumed once. When it is present, the tinyradius duplicate check is
        // skipped and the packet counts as new.
        return !forgottenPackets.remove(packetKey(packet, address)) && super.isPacketDuplicate(packet, address);
    }

    public void forgetPacket(RadiusPacket packet, InetSocketAddress address) {
        forgottenPackets.add(packetKey(packet, address));
    }

    private static String packetKey(RadiusPacket packet, InetSocketAddress address) {
        // The key is host address, packet identifier and Base64 authenticator joined by slashes;
        // the source port is not part of it.
        return address.getAddress().getHostAddress() + "/" + packet.getPacketIdentifier() + "/"
                + Base64.encodeBase64String(packet.getAuthenticator());
    }
}
