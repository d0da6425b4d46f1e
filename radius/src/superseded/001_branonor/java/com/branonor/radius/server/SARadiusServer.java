/*
 * Answers RADIUS Access-Requests and runs one EAP conversation per user, keeping each conversation
 * in a SessionContainer held in the sessions map. accessRequestReceived delegates to
 * accessRequestReceivedImpl, which finds or creates the container and feeds it the request's
 * EAP-Message. It then reads the container's GTC and TLV handler flags to choose Accept with MPPE
 * keys and EAP-Success, Reject with EAP-Failure, or Challenge. resetServerCertKey loads a PKCS12
 * key and certificate into static fields, and persistPeapKeys writes them as PEM files at KEY_PATH
 * and CERT_PATH, the paths each new EAPSession is given.
 */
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
    /**
     * Shared by every instance; createChallengeID draws the random part of each State value from
     * it.
     */
    private static final SecureRandom randomByte = new SecureRandom();
    /**
     * Taken from the system property radius.directory.folder, or "." (the working directory) when
     * the property is unset.
     */
    private static final String CERT_FOLDER;
    public static final String KEY_PATH;
    public static final String CERT_PATH;
    /**
     * Keyed by getUniqueUserId; an entry is removed on Accept, on failure, or through
     * clearEapSession.
     */
    private HashMap<String, SessionContainer> sessions = new HashMap<>();
    /**
     * RADIUS attribute type code for EAP-Message, used for every chunk addEapResponse adds.
     */
    private static final int EAP_MESSAGE = 79;
    /**
     * Largest attribute value: the one-byte attribute length (255 at most) also counts the 2
     * header bytes.
     */
    private static final int MAX_EAP_MSG_LENGTH = 253;
    /**
     * Set by resetServerCertKey and written to disk by persistPeapKeys, which then clears it so a
     * later call writes nothing.
     */
    private static PrivateKey peapPrivateKey;
    private static X509Certificate peapCert;
    /**
     * Always throws; this server does not look up passwords by user name.
     */
    public String getUserPassword(String userName) {
        throw new RuntimeException("Don't call get this");
    }

    /**
     * Starts and stops listening and resolves the shared secret for each packet or client.
     */
    private UDPListener udpListener = new UDPListener();

    static {
        String dirFolder = System.getProperty("radius.directory.folder");
        CERT_FOLDER = dirFolder == null ? "." : dirFolder;
        try {
            // Forces SAAccessRequest to load and run its static initializer before any request
            // arrives; if the class is absent, the error is only logged.
            Class.forName("com.branonor.radius.server.SAAccessRequest");
        } catch (ClassNotFoundException e) {
            logger.error("Initialization error", e);
        }

        // With the property set to "/etc/radius", this gives "/etc/radius/server-key.pem".
        KEY_PATH = CERT_FOLDER +  "/server-key.pem";
        CERT_PATH = CERT_FOLDER +  "/server-cert.pem";
        peapPrivateKey = null;
        peapCert = null;
    }

    protected void listenAuth() {
        udpListener.init();
        udpListener.start();
    }

    /**
     * Only clears the listener's active flag, which isRunning reports.
     */
    public void stop() {
        udpListener.setActive(false);
    }

    /**
     * The secret comes from the listener's lookup for this datagram.
     */
    public RadiusPacket makeRadiusPacket(DatagramPacket packet) throws IOException, RadiusException {
        return super.makeRadiusPacket(packet, udpListener.resolveSharedSecret(packet));
    }

    @Override
    public DatagramPacket makeDatagramPacket(RadiusPacket packet, String secret, InetAddress address, int port, RadiusPacket request) throws IOException {
        return super.makeDatagramPacket(packet, secret, address, port, request);
    }

    /*
     Handles an Access-Request; returns null when processing fails.
     */
    public RadiusPacket accessRequestReceived(AccessRequest accessRequest, InetSocketAddress client) {
        // Any exception from the implementation, including a failed cast to SAAccessRequest, is
        // logged and the method returns null. challengeMsg is passed as null, so new sessions get
        // the default prompt.
        logger.debug("Received Access-Request:\n" + accessRequest);
        RadiusPacket packet = null;
        try {
            packet = accessRequestReceivedImpl(accessRequest, client, null, udpListener.resolveSharedSecret(accessRequest, client));
        } catch (Exception e) {
            logger.error("Failed to handle request: " + accessRequest, e);
        }
        logger.debug("Answer:\n" + packet + "\n");
        return packet;
    }

    /**
     * For non-EAP requests the password is checked against the empty string: a match gives
     * Access-Challenge, anything else Access-Reject. EAP requests advance the per-user session by
     * one message.
     */
    public RadiusPacket accessRequestReceivedImpl(AccessRequest ar, InetSocketAddress client, String challengeMsg, String sharedSecret) throws RadiusException {
        String plaintext = "";
        int type = RadiusPacket.ACCESS_REJECT;
        boolean isEAPError = false;

        byte[] eapResponse = null;

        String userID = getUniqueUserId(ar, client);

        SAAccessRequest accessRequest = (SAAccessRequest)ar;

        if (!accessRequest.isAuthEAPFamily()) {
            if (accessRequest.verifyPassword(plaintext))
                type = RadiusPacket.ACCESS_CHALLENGE;
        }
        else {
            // The first request for a user id creates the session; later requests continue it.
            SessionContainer container = sessions.get(userID);

            if (container == null) {
                container = new SessionContainer(userID, challengeMsg, ar, client, this);
                sessions.put(userID, container);
            }

            try {
                if (accessRequest.getEapMessage() != null) {
                    // A non-null reply from addMessage is sent as is; otherwise the session
                    // supplies its next outgoing message.
                    byte[] msg = container.session.addMessage(accessRequest.getEapMessage());

                    if (msg != null)
                        eapResponse = msg;
                    else
                        eapResponse = container.session.nextMessage();
                }
                else
                    eapResponse = container.session.nextMessage();
            } catch (Exception e) {
                logger.error("Eap processing error", e);
                // The error is not rethrown; it sends the code to the failure branch below, which
                // ends the session.
                isEAPError = true;
            }

            // If the GTC check passed and a TLV was received, we finish now w/AccessAccept
            // We send back an EAP-Success inside an AccessAccept to the client

            if (container.gtc.isGTCCheckPassed() && container.tlv.hasReceivedTLV()) {
                type = RadiusPacket.ACCESS_ACCEPT;

                RadiusPacket answer = new SARadiusPacket(type, accessRequest.getPacketIdentifier());

                ArrayList<byte[]> keys = new ArrayList<>();
                try {
                    // If key derivation fails, keys stays an empty list and is still passed to
                    // addMPPE.
                    keys = MPPEUtils.getMPPEKeys((container.session.keyingMaterial));
                } catch (Exception e) {
                    logger.error(e.getMessage());
                }

                try {
                    // The shared secret is turned into bytes with the platform default charset.
                    answer = MPPEUtils.addMPPE(answer, keys, sharedSecret.getBytes(), accessRequest.getAuthenticator());
                } catch (NoSuchAlgorithmException e) {
                    logger.error(e.getMessage());

                }

                // EAP-Success (code 3) reuses the session's current identifier.
                byte id = container.session.getId();

                try {
                    // EAP-Success
                    eapResponse = new EAPPacket((byte) 3, id, (byte) 0, new byte[]{}).render();
                } catch (EAPPacketException e) {
                    throw new RadiusException(e.getMessage());
                }

                answer = addEapResponse(answer, eapResponse);
                copyProxyState(accessRequest, answer);
                // The session is cleaned up and dropped, so the next request from this user id
                // starts a new one.
                sessions.get(userID).session.sslCleanUp();
                sessions.remove(userID);

                return answer;
            }
            else if (isEAPError || container.gtc.isGTCCheckFailure()) {
                // container still refers to the removed session, so its identifier stays available
                // for the EAP-Failure below.
                sessions.get(userID).session.sslCleanUp();
                sessions.remove(userID);

                try {
                    // EAP-Failure
                    eapResponse = new EAPPacket((byte) 4, container.session.getId(), (byte) 0, new byte[]{}).render();
                    // The EAP-Failure (code 4) is attached by the shared code below.
                    type = RadiusPacket.ACCESS_REJECT;
                } catch (EAPPacketException e) {
                    throw new RadiusException(e.getMessage());
                }
            }
            else type = RadiusPacket.ACCESS_CHALLENGE;
        }

        RadiusPacket answer;

        // Only EAP requests that produced a payload get EAP-Message attributes.
        if (accessRequest.isAuthEAPFamily() && eapResponse != null) {
            answer = addEapResponse(new SARadiusPacket(type, accessRequest.getPacketIdentifier()), eapResponse);
        }
        else
            answer = new SARadiusPacket(type, accessRequest.getPacketIdentifier());

        // Copies the request's Proxy-State attributes into the answer.
        copyProxyState(accessRequest, answer);
        return answer;
    }

    public  String getUniqueUserId(AccessRequest accessRequest, InetSocketAddress client) {
        String userName = accessRequest.getUserName();

        if (userName.contains("/") && !userName.startsWith("host/"))
            return userName;

        StringBuilder sb = new StringBuilder();
        sb.append(client.getAddress().toString());
        sb.append("/");
        sb.append(userName);

        return sb.toString();
    }

    /**
     * Splits the payload into 253-byte EAP-Message attributes in order. For 600 bytes: fullParts 2
     * and rest 94 give attributes of 253, 253 and 94 bytes. For 506 bytes there are two full parts
     * and no tail. A payload of exactly 253 bytes takes the else branch as one attribute.
     */
    public static RadiusPacket addEapResponse(RadiusPacket answer, byte[] eapResponse) {
        if (eapResponse.length > MAX_EAP_MSG_LENGTH) {

            int fullParts = eapResponse.length / MAX_EAP_MSG_LENGTH;
            int rest = eapResponse.length % MAX_EAP_MSG_LENGTH;

            for (int i = 0; i < fullParts; i++) {
                byte[] chunk = new byte[MAX_EAP_MSG_LENGTH];
                System.arraycopy(eapResponse, i * MAX_EAP_MSG_LENGTH, chunk, 0, MAX_EAP_MSG_LENGTH);
                RadiusAttribute eapMsg = new RadiusAttribute(EAP_MESSAGE, chunk);
                answer.addAttribute(eapMsg);
            }

            if (rest != 0) {
                byte[] chunk = new byte[rest];
                // eapResponse.length - rest equals fullParts * 253, the byte after the last full
                // chunk.
                System.arraycopy(eapResponse, eapResponse.length - rest, chunk, 0, rest);
                RadiusAttribute eapMsg = new RadiusAttribute(EAP_MESSAGE, chunk);
                answer.addAttribute(eapMsg);
            }
        }
        else {
            RadiusAttribute eapMsg = new RadiusAttribute(EAP_MESSAGE, eapResponse);
            answer.addAttribute(eapMsg);
        }

        return answer;
    }

    /*
     EAP answers are built in accessRequestReceivedImpl; the generic handler must never return one.
     */
    @Override
    protected RadiusPacket handlePacket(InetSocketAddress localAddress, InetSocketAddress remoteAddress, RadiusPacket request, String sharedSecret) throws RadiusException, IOException {
        // Non-EAP requests go to the superclass handler; an EAP-Message in its result is treated
        // as an error.
        RadiusPacket result = super.handlePacket(localAddress, remoteAddress, request, sharedSecret);

        if (result != null) {
            RadiusAttribute attribute = result.getAttribute(result.getDictionary().getAttributeTypeByName("EAP-Message").getTypeCode());
            if (attribute != null)
                throw new RuntimeException("Unused code path. Should not reach here");
        }

        return result;
    }

    /**
     * 16 random bytes, encoded as a 24-character Base64 string.
     */
    public String createChallengeID() {
        byte[] b = new byte[16];
        randomByte.nextBytes(b);
        return Base64.encodeBase64String(b);
    }

    public RadiusPacket addSupplementaryEAPAttributes(String secret, String message, RadiusPacket response, RadiusPacket request, String innerSes) {
        // Reply-Message is added to every packet type except Access-Accept.
        if (response.getPacketType() != RadiusPacket.ACCESS_ACCEPT) {
            response.addAttribute(
                    new RadiusAttribute(response.getDictionary().getAttributeTypeByName("Reply-Message").getTypeCode(),
                        message.getBytes(Charset.forName("ASCII"))));
        }

        // State holds the inner session string and a new challenge ID, separated by a tab.
        response.addAttribute(
                new RadiusAttribute(response.getDictionary().getAttributeTypeByName("State").getTypeCode(),
                    (innerSes + "\t" + createChallengeID()).getBytes(StandardCharsets.UTF_8)));
        // Must come last: the response authenticator is computed over every attribute added above.
        return SARadiusPacket.createAndSetHMACAuthenticator(secret, request.getAuthenticator(), response);
    }

    /**
     * Does nothing unless resetServerCertKey has stored a key since the last write. An IOException
     * leaves the key set, so a later call tries again.
     */
    public static void persistPeapKeys() throws IOException {
        if (peapPrivateKey == null)
            return;

            JcaPEMWriter out = new JcaPEMWriter(new FileWriter(KEY_PATH));
            // The key's encoded bytes are written under the "PRIVATE KEY" PEM label, then the
            // certificate to CERT_PATH.
            out.writeObject(new PemObject("PRIVATE KEY", peapPrivateKey.getEncoded()));
            out.close();

            out = new JcaPEMWriter(new FileWriter(CERT_PATH));
            out.writeObject(peapCert);
            out.close();
        peapPrivateKey = null;
    }

    /**
     * The same password opens the keystore and its key. The first alias that has a key entry and a
     * non-empty chain is used, and the first certificate in that chain becomes the server
     * certificate. If no alias qualifies, certsList.get(0) throws IndexOutOfBoundsException, which
     * is not wrapped.
     */
    public static String resetServerCertKey(byte [] byteArray, String password) throws SACertificateException {
        X509Certificate cert = null;
        PrivateKey privKey = null;

        try {
            ByteArrayInputStream pfxStream = new ByteArrayInputStream(byteArray);

            KeyStore pkcs12 = KeyStore.getInstance("PKCS12");
            pkcs12.load(pfxStream, password.toCharArray());

            ArrayList<Certificate> certsList = new ArrayList<>();

            Enumeration<String> aliases = pkcs12.aliases();

            while (aliases.hasMoreElements()) {
                String aliasName = aliases.nextElement();

                if (!pkcs12.isKeyEntry(aliasName))
                    continue;

                privKey = (PrivateKey)pkcs12.getKey(aliasName, password.toCharArray());

                Certificate[] certs = pkcs12.getCertificateChain(aliasName);
                if (certs == null || certs.length <= 0)
                    continue;

                for (int i = 0; i < certs.length; i++)
                    certsList.add(certs[i]);
                break;
            }

            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            // Re-parses the certificate through an X.509 CertificateFactory to get an
            // X509Certificate.
            ByteArrayInputStream bais = new ByteArrayInputStream(certsList.get(0).getEncoded());
            cert = (X509Certificate)cf.generateCertificate(bais);
        }
        catch (IOException | NoSuchAlgorithmException | CertificateException | KeyStoreException | UnrecoverableKeyException e) {
            throw new SACertificateException(e);
        }

        // The static fields change only after parsing succeeds; they reach disk only when
        // persistPeapKeys runs.
        peapPrivateKey = privKey;
        peapCert = cert;

        // Only the first comma-separated part of each name is kept, without a leading "CN=":
        // "CN=srv,O=Org" gives "srv".
        String [] subStrs = cert.getSubjectX500Principal().getName().split(",");
        String [] issuerStrs = cert.getIssuerX500Principal().getName().split(",");

        String issuerStr = issuerStrs[0].startsWith("CN=") ? issuerStrs[0].substring(3) : issuerStrs[0];

        return "Subject: " + (subStrs[0].startsWith("CN=") ? subStrs[0].substring(3) : subStrs[0]) + "; " +
               "Issuer: " + issuerStr;
    }

    /**
     * Called by the container's GTC handler: STATUS_SUCCESS leads to Accept once a TLV has
     * arrived, STATUS_FAILURE to Reject.
     */
    protected abstract RadiusCallbackStatus processPeapGTC(String userName, AccessRequest accessRequest, InetSocketAddress client,
                                                  String gtcResponse, EAPSession session);

    /**
     * A key with no session does nothing beyond the map removal.
     */
    public void clearEapSession(String key) {
        SessionContainer sc = sessions.get(key);

        if (sc != null)
            sc.session.sslCleanUp();

        sessions.remove(key);
    }

    public boolean isRunning() {
        return udpListener.getActive();
    }

    /**
     * The client argument is ignored; every client gets the listener's single shared secret.
     */
    public String getSharedSecret(InetSocketAddress client) {
        return udpListener.getRadiusServerSharedSecret();
    }

    @Override
    public boolean isPacketDuplicate(RadiusPacket packet, InetSocketAddress address) {
        return super.isPacketDuplicate(packet, address);
    }
}
