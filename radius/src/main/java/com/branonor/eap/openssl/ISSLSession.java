/*
 * Declares the TLS operations a native-backed session performs on one SSLEndpoint at a time. These
 * cover building the context and connection object, moving bytes through BIOs and the TLS layer,
 * running the handshake and shutdown, checking the peer certificate and exporting keying material.
 * Native state is handed back as JNA Pointer values.
 */
package com.branonor.eap.openssl;

import com.sun.jna.Pointer;

import java.io.IOException;
import java.security.InvalidParameterException;

public interface ISSLSession {
    void setState(SSLEndpoint endpoint);

    Pointer getSession(SSLEndpoint endpoint);

    /**
     * Fills buffer with keyingMaterialSize bytes of keying material derived from the finished
     * handshake under prfLabel; contextLength and useContext are passed through. Returns 1 on success.
     */
    int exportKeying(
            SSLEndpoint endpoint,
            byte[] buffer,
            int keyingMaterialSize,
            byte[] prfLabel,
            int contextLength,
            int useContext
    );

    /**
     * Certificate and key files are passed by path, and SSLTypes gives the protocol method and
     * each file's format; a failure surfaces as any of the four declared exceptions.
     */
    void initSSLContext(
            SSLEndpoint endpoint,
            SSLTypes method,
            String certfile,
            String keyfile,
            SSLTypes certType,
            SSLTypes keyType,
            boolean needPartialWrite
    ) throws IOException, NullPointerException, InvalidParameterException, SSLGeneralException;

    void initSSLObject(
            SSLEndpoint endpoint,
            boolean isServer,
            SSLTypes bioType,
            boolean needSetEOF,
            boolean skipSettingState
    );

    int readFromBIO(SSLEndpoint from, byte[] buf, int length) throws IOException;

    void writeToBIO(SSLEndpoint to, byte[] buf, int length) throws IOException;

    void writeToSSL(SSLEndpoint to, byte[] buf, int length) throws IOException;

    int readFromSSL(SSLEndpoint from, byte[] buf, int length) throws IOException;

    void doHandshake(SSLEndpoint endpoint, boolean doNotThrow) throws IOException;

    void shutdown(SSLEndpoint endpoint);

    /**
     * caBundlePath names the CA bundle that peer verification is set up to use.
     */
    void enablePeerVerification(SSLEndpoint endpoint, String caBundlePath) throws IOException, SSLGeneralException;

    byte[] getPeerCertificateDer(SSLEndpoint endpoint);

    long getVerifyResult(SSLEndpoint endpoint);
}
