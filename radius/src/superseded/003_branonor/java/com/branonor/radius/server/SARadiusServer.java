package com.branonor.radius.server;

import com.branonor.eap.misc.MPPEUtils;
import com.branonor.eap.misc.RadiusCallbackStatus;
import com.branonor.eap.packet.EAPPacket;
import com.branonor.eap.packet.EAPPacketException;
import com.branonor.eap.session.EAPSession;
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
import java.util.Enumeration;
import java.util.HashMap;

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

public abstract class SARadiusServer extends RadiusServer  {

    private static final Logger logger = LoggerFactory.getLogger(SARadiusServer.class);
    private final static SecureRandom randomByte = new SecureRandom();
    private static final String CERT_FOLDER;
    public static final String KEY_PATH;
    public static final String CERT_PATH;
    private HashMap<String, SessionContainer> sessions = new HashMap<String, SessionContainer>();

    private static final int EAP_MESSAGE = 79;
    private static final int MAX_EAP_MSG_LENGTH = 253;

    // cert and key loaded by resetServerCertKey, written to disk by persistPeapKeys
    private static PrivateKey peapPrivateKey = null;
    private static X509Certificate peapCert = null;

    public String getUserPassword(String userName) {
            // The password is never looked up by user name here; Access-Requests are handled by
            // accessRequestReceivedImpl instead.
            throw new RuntimeException("Don't call get this");

    }

    // load the SAAccessRequest class and resolve the certificate paths

    static {

        String dirFolder = System.getProperty("radius.directory.folder");
        CERT_FOLDER = dirFolder == null ? "." : dirFolder;

        try {
            // Loading SAAccessRequest here runs its static initialisation before any packet is
            // parsed; a failure is only logged, and the paths are still set.
            Class.forName("com.branonor.radius.server.SAAccessRequest");

        } catch (ClassNotFoundException e) {
            logger.error("Initialization error", e);
        }

        // Without the radius.directory.folder property the key and certificate are written under
        // the working directory.
        KEY_PATH = CERT_FOLDER + "/server-key.pem";
        CERT_PATH = CERT_FOLDER + "/server-cert.pem";
    }

    //a runnable Listener to wait requests

    private UDPListener udpListener = new UDPListener();

    /**
     * Initializes and starts the UDP listener.
     */
    protected void listenAuth() {
        udpListener.init();
        udpListener.start();
    }


    /**
     * stops packet processing
     */
    public void stop() {
        udpListener.setActive(false);
    }

    /**
     * Creates a RadiusPacket by reading the datagram packet's data.
     * Using the known shared secrets returns a Radius packet.
     *
     * @param packet The received UDP packet.
     */
    public RadiusPacket makeRadiusPacket(DatagramPacket packet) throws IOException, RadiusException {
        // The shared secret is chosen per datagram by the listener rather than passed in by the
        // caller.
        return super.makeRadiusPacket(packet,  udpListener.resolveSharedSecret(packet));
    }



    /**
     * Makes a datagram packet from a Radius packet.
     *
     * Delegates to org.tinyradius.util.RadiusServer.makeDatagramPacket() with public visibility.
     *
     * @param packet
     *            A Radius packet.
     * @param sharedSecret
     *            The shared secret of this client.
     * @throws IOException
     *             if there was a problem creating the packet.
     */
    @Override
    public DatagramPacket makeDatagramPacket(RadiusPacket packet,  String sharedSecret, InetAddress address,
                                             int port, RadiusPacket request) throws IOException {
        return super.makeDatagramPacket(packet, sharedSecret, address, port, request);
    }


    /**
     * Handles an Access-Request, resolving the shared secret for the client.
     *
     * @param accessRequest
     * @param client
     * @return the answer packet, or null if handling failed
     */
    public RadiusPacket accessRequestReceived(AccessRequest accessRequest, InetSocketAddress client) {
        logger.debug("Received Access-Request:\n" + accessRequest);
        RadiusPacket packet = null;
        try {
            // Any exception, including a RadiusException, is caught and logged, and the method
            // then returns null as its answer.
            packet =  accessRequestReceivedImpl(accessRequest, client, null, udpListener.resolveSharedSecret(accessRequest, client));
        }  catch (Exception e) {
            logger.error("Failed to handle request: " + accessRequest, e);
        }

        logger.debug("Answer:\n" + packet + "\n");
        return packet;

    }

    public RadiusPacket accessRequestReceivedImpl(AccessRequest ar, InetSocketAddress client, String challengeMsg, String sharedSecret) throws RadiusException {

        // The non-EAP branch checks against this empty string, and a match gives a challenge
        // rather than an accept.
        String plaintext = "";  // password
        int type =  RadiusPacket.ACCESS_REJECT;
        boolean isEAPError = false;
        byte[] eapResponse = null;
        // Sessions are keyed by client address plus user name, so the same user coming from two
        // addresses gets two independent EAP sessions.
        String userID = getUniqueUserId(ar, client);
        SAAccessRequest accessRequest = (SAAccessRequest)ar;

        if (!accessRequest.isAuthEAPFamily()) {
            if (accessRequest.verifyPassword(plaintext)) {
                type = RadiusPacket.ACCESS_CHALLENGE;
            }
        } else {
            /*
             * Handle EAP protocol
             */

            SessionContainer container = sessions.get(userID);
            if(container == null){
                container = new SessionContainer(userID, challengeMsg, ar, client, this);
                sessions.put(userID, container);
            }

            //process EAP messages
            try {
                if (accessRequest.getEapMessage() != null) {
                    byte[] msg = container.session.addMessage(accessRequest.getEapMessage());
                    // A null from addMessage means no direct reply was produced, so the next
                    // queued message of the session is sent instead.
                    if(msg != null) {
                        eapResponse =  msg;
                    }else{
                        eapResponse =  container.session.nextMessage();
                    }
                } else {
                    eapResponse =  container.session.nextMessage();
                }
            } catch (Exception e) {
                logger.error("Eap processing error", e);
                isEAPError = true;
            }

            //preparing Access-Accept packet
            if(container.gtc.isGTCCheckPassed() && container.tlv.hasReceivedTLV()){  //this is the last EAP-Success message over tls tunnel, send package
                type = RadiusPacket.ACCESS_ACCEPT;

                RadiusPacket answer = new SARadiusPacket(type, accessRequest.getPacketIdentifier());

                ArrayList<byte[]> keys = new ArrayList<byte[]>();

                try {
                    // If key derivation fails the error is only logged, and the empty key list
                    // goes on to addMPPE.
                    keys = MPPEUtils.getMPPEKeys(container.session.keyingMaterial);

                }
                catch(Exception e) {

                    logger.error(e.getMessage());
                }

                try {
                    // The MPPE keys depend on the shared secret and the request authenticator.
                    answer = MPPEUtils.addMPPE(answer, keys, sharedSecret.getBytes(), accessRequest.getAuthenticator());

                } catch (NoSuchAlgorithmException e) {
                    logger.error(e.getMessage());
                }

                byte id = container.session.getId();

                try {
                    // EAP code 3: Success
                    eapResponse =  new EAPPacket((byte) 3, id, (byte)0, new byte[0]).render();

                } catch (EAPPacketException e) {
                    throw new RadiusException(e.getMessage());
                }

                answer = addEapResponse(answer, eapResponse);

                copyProxyState(accessRequest, answer);

                SessionContainer cont = sessions.get(userID);
                cont.session.sslCleanUp();

                // The session is cleaned up and removed only after the answer has been built,
                // because building it reads the session's keying material and id.
                sessions.remove(userID);  //remove EAPSession when everything is successful

                return answer;
            }else if(!isEAPError && !container.gtc.isGTCCheckFailure()){
                type =  RadiusPacket.ACCESS_CHALLENGE;
            }else{

                // On failure the SSL state is released and the session dropped before the
                // EAP-Failure is built; the id is read from the local container, which stays
                // valid.
                sessions.get(userID).session.sslCleanUp();
                sessions.remove(userID);
                try {
                    // EAP code 4: Failure
                    eapResponse = new EAPPacket((byte) 4, container.session.getId(),
                            (byte) 0, new byte[0]).render();

                    type = RadiusPacket.ACCESS_REJECT;
                } catch (EAPPacketException e) {
                    throw new RadiusException(e.getMessage());
                }
            }
        }

        RadiusPacket answer;
        // For EAP, a null response yields a bare packet with no EAP-Message attribute.
        if(accessRequest.isAuthEAPFamily() && eapResponse != null){
            answer = addEapResponse(new SARadiusPacket(type, accessRequest.getPacketIdentifier()), eapResponse);
        } else{
            answer = new SARadiusPacket(type, accessRequest.getPacketIdentifier());
        }

        // Proxy-State is copied to every answer so proxies can match the reply to their request.
        copyProxyState(accessRequest, answer);
        return answer;
    }

    public String getUniqueUserId(AccessRequest accessRequest, InetSocketAddress client) {
        String userName = accessRequest.getUserName();
        // qualify the user name with the client address
        StringBuilder sb = new StringBuilder();
        sb.append(client.getAddress().toString());
        sb.append("/");
        sb.append(userName);
        return sb.toString();
    }

    /**
     * Helper method to set the EAP-Message attribute.
     * Message is split if needed.
     * @param answer
     * @param eapResponse
     * @return the RadiusPacket for chaining
     */
    public static RadiusPacket addEapResponse(RadiusPacket answer, byte[] eapResponse) {

        // 253 is the largest value a single RADIUS attribute can carry, so longer EAP payloads
        // span several consecutive EAP-Message attributes in order.
        if (eapResponse.length > MAX_EAP_MSG_LENGTH) {

            // For example, 600 bytes makes two 253-byte attributes and one of 94 bytes.
            int fullParts = eapResponse.length / MAX_EAP_MSG_LENGTH;
            int rest = eapResponse.length % MAX_EAP_MSG_LENGTH;

            RadiusAttribute eapMsg;

            for (int i = 0; i < fullParts; i++) {
                byte[] chunk = new byte[MAX_EAP_MSG_LENGTH];
                System.arraycopy(eapResponse, i * MAX_EAP_MSG_LENGTH, chunk, 0, MAX_EAP_MSG_LENGTH);
                eapMsg = new RadiusAttribute(EAP_MESSAGE, chunk);
                answer.addAttribute(eapMsg);
            }

            if (rest != 0) {
                byte[] chunk = new byte[rest];
                System.arraycopy(eapResponse, eapResponse.length - rest, chunk, 0, rest);

                eapMsg = new RadiusAttribute(EAP_MESSAGE, chunk);
                answer.addAttribute(eapMsg);
            }

         } else {

            RadiusAttribute eapMsg = new RadiusAttribute(EAP_MESSAGE, eapResponse);
            answer.addAttribute(eapMsg);
        }

        return answer;
    }

    @Override
    protected RadiusPacket handlePacket(InetSocketAddress localAddress,
            InetSocketAddress remoteAddress, RadiusPacket request, String sharedSecret)
            throws RadiusException, IOException {

        RadiusPacket result = super.handlePacket(localAddress, remoteAddress, request, sharedSecret);

        // EAP answers are built in accessRequestReceivedImpl, so a result from the library handler
        // that carries EAP-Message is treated as an unreachable path.
        if (result != null
                && result.getAttribute(result.getDictionary().getAttributeTypeByName(
                "EAP-Message").getTypeCode()) != null) {
            throw new RuntimeException("Unused code path. Should not reach here");
        }
        return result;


    }


    /**
     * Generates a random state to be used in the challenge process.
     *
     * Used by RADIUS Attribute 24 State.
     *
     * @return String A Theoretically unique String
     */
    public String createChallengeID() {

        // byte [] -> base64 String
        byte [] b = new byte[16];
        // 16 random bytes give a 24-character Base64 string.
        randomByte.nextBytes(b);

        return Base64.encodeBase64String(b);
    }

    /**
     * Adds the Reply-Message and State attributes to the response and sets its authenticator.
     *
     * @param secret the secret obtained from the client
     * @param message the reply message, added unless the response is an Access-Accept
     * @param response the response packet
     * @param request the request packet
     * @param innerSes the inner session prefix of the State attribute
     * @return the response with the authenticator set
     */
    public RadiusPacket addSupplementaryEAPAttributes(String secret, String message, RadiusPacket response, RadiusPacket request, String innerSes) {

        // Add the Response Message
        if (response.getPacketType() != RadiusPacket.ACCESS_ACCEPT) {
            // The reply message is encoded as ASCII, so characters outside ASCII do not survive; a
            // null message throws here.
            response.addAttribute(new RadiusAttribute(response.getDictionary()
                            .getAttributeTypeByName("Reply-Message").getTypeCode(), message
                            .getBytes(Charset.forName("ASCII"))));
            // we need a reply message when we issue a challenge or reject
        }

        // The State value is the inner session prefix, a tab, and a random id, so the prefix can
        // be recovered by splitting at the first tab.
        response.addAttribute(new RadiusAttribute(response.getDictionary()
                        .getAttributeTypeByName("State").getTypeCode(), (innerSes + "\t"
                        + createChallengeID()).getBytes(StandardCharsets.UTF_8) ));

        // The authenticator is computed last, because it must cover every attribute already added.
        return SARadiusPacket.createAndSetHMACAuthenticator(secret, request.getAuthenticator(), response);
    }


    public static void persistPeapKeys() throws IOException {

        // This writes only after resetServerCertKey has loaded a key, and clearing the key
        // afterwards makes a second call do nothing until the next reset.
        if (peapPrivateKey == null) {
            return;
        }

        // Each file is overwritten; if a write throws, the writer is not closed and the key stays
        // set.
        JcaPEMWriter out = new JcaPEMWriter (new FileWriter (KEY_PATH));
        out.writeObject(new PemObject ("PRIVATE KEY", peapPrivateKey.getEncoded()));
        out.close();

        out = new JcaPEMWriter (new FileWriter (CERT_PATH));
        out.writeObject (peapCert);
        out.close();

        peapPrivateKey = null;

    }

    public static String resetServerCertKey(byte[] byteArray, String password) throws SACertificateException {



        X509Certificate cert = null;
        PrivateKey privKey = null;

        try {
            ByteArrayInputStream pfxStream = new ByteArrayInputStream(byteArray);
            KeyStore pkcs12 = KeyStore.getInstance("PKCS12");
            pkcs12.load(pfxStream, password.toCharArray());

            ArrayList<Certificate> certsList = new ArrayList<Certificate>();

            Enumeration<String> aliases = pkcs12.aliases();
            while (aliases.hasMoreElements()) {
                String aliasName = aliases.nextElement();
                // Only the first key entry that has a non-empty chain is used; its first
                // certificate is taken as the server certificate.
                if (pkcs12.isKeyEntry(aliasName)) {
                    privKey = (PrivateKey) pkcs12.getKey(aliasName, password.toCharArray());
                    Certificate[] certs = pkcs12.getCertificateChain(aliasName);
                    if (certs != null && certs.length > 0) {
                        for (int i = 0; i < certs.length; i++) {
                            certsList.add(certs[i]);
                        }
                        break;
                    }
                }
            }

            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // If no alias held a chain, the list is empty and get(0) throws
            // IndexOutOfBoundsException, which the catch above does not wrap.
            ByteArrayInputStream bais = new ByteArrayInputStream(certsList.get(0).getEncoded());
            cert = (X509Certificate)cf.generateCertificate(bais);

         } catch (IOException | NoSuchAlgorithmException | CertificateException | KeyStoreException | UnrecoverableKeyException e) {
            throw new SACertificateException(e);
        }

        // set the certificate and key for processing at the end of the peap cycle
        peapPrivateKey = privKey;
        peapCert = cert;

        // Splitting on commas returns the first RDN, which lies wrong if a value contains an
        // escaped comma.
        String[] subStrs = cert.getSubjectX500Principal().getName().split(",");
        String[] issuerStrs = cert.getIssuerX500Principal().getName().split(",");

        // strip a leading CN= from the first Subject and Issuer component
        String issuerStr = issuerStrs[0].startsWith("CN=") ? issuerStrs[0].substring(3) : issuerStrs[0];

        return "Subject: " + (subStrs[0].startsWith("CN=") ? subStrs[0].substring(3) : subStrs[0]) + "; "
                + "Issuer: " + issuerStr;
    }


    /**
     * Process GTC messages in EAP-GTC protocol
     *
     * @param userID
     * @param accessRequest
     * @param client
     * @param sharedSecret
     * @param eapSession
     * @return RadiusCallbackStatus a status meaningful to GTC processing
     */
    protected abstract RadiusCallbackStatus processPeapGTC(String userID, AccessRequest accessRequest,
                                                           InetSocketAddress client, String sharedSecret, EAPSession eapSession);


    public void clearEapSession(String key) {
        SessionContainer sc = sessions.get(key);

        if (sc != null) {
            sc.session.sslCleanUp();
        }

        // The entry is removed even when no session exists, so repeated calls are harmless.
        sessions.remove(key);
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



    // returns the server-wide shared secret regardless of the client
    public String getSharedSecret(InetSocketAddress client) {

        return udpListener.getRadiusServerSharedSecret();
    }

    @Override
    public boolean isPacketDuplicate(RadiusPacket packet, InetSocketAddress address) {

        return super.isPacketDuplicate(packet, address);
    }

}
