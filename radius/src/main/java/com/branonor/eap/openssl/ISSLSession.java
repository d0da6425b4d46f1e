package com.branonor.eap.openssl;

import com.sun.jna.Pointer;

import java.io.IOException;
import java.security.InvalidParameterException;

/**
 * Session operations keyed by SSLEndpoint, so one caller can drive both sides of a connection
 * through in-memory BIOs instead of sockets.
 */
public interface ISSLSession {
    void setState(SSLEndpoint endpoint);

    Pointer getSession(SSLEndpoint endpoint);

    /**
     * Fills netbuffer (and netbuffer2) with keying material derived from the finished handshake;
     * the fips flag is passed through to choose the derivation path. Returns an int status.
     */
    int exportKeying(
            SSLEndpoint endpoint,
            byte[] netbuffer,
            int netbuffer_length,
            byte[] netbuffer2,
            int netbuffer2_length,
            int fips
    );

    /**
     * Builds the SSL context for an endpoint from certificate and key files before any SSL object
     * exists, so it must run before initSSLObject.
     */
    void initSSLContext(
            SSLEndpoint endpoint,
            SSLTypes protocol,
            String certfile,
            String keyfile,
            SSLTypes clientcapath,
            SSLTypes forward_ca,
            boolean verifyPeer
    ) throws IOException, NullPointerException, InvalidParameterException, SSLGeneralException;

    void initSSLObject(
            SSLEndpoint endpoint,
            boolean isServer,
            SSLTypes protocol,
            boolean verify_the_peer,
            boolean buffered_read
    );

    /**
     * BIO calls move raw TLS records; SSL calls move decrypted application data. Mixing them up
     * sends ciphertext where plaintext is expected.
     */
    int readFromBIO(SSLEndpoint from, byte[] buf, int length) throws IOException;

    void writeToBIO(SSLEndpoint to, byte[] buf, int length) throws IOException;

    void writeToSSL(SSLEndpoint to, byte[] buf, int length) throws IOException;

    int readFromSSL(SSLEndpoint from, byte[] buf, int length) throws IOException;

    void doHandshake(SSLEndpoint endpoint, boolean isServer) throws IOException;

    void shutdown(SSLEndpoint endpoint);

    void enablePeerVerification(SSLEndpoint endpoint, String hostname) throws IOException, SSLGeneralException;

    byte[] getPeerCertificateDer(SSLEndpoint endpoint);

    /**
     * Returns the raw verify code; compare against X509_V_OK (0) for success.
     */
    long getVerifyResult(SSLEndpoint endpoint);
}
