/*
 * Wraps OpenSSL through JNA so that a TLS session runs over two memory buffers instead of a
 * socket. All per-connection state lives in the SSLEndpoint passed to each method: context, ssl,
 * inBIO and outBIO. The expected order is the constructor, then initSSLContext, then optionally
 * enablePeerVerification, then initSSLObject, and finally shutdown. In between, peer bytes go into
 * inBIO through writeToBIO, doHandshake and readFromSSL consume them, and the bytes OpenSSL
 * produces are taken from outBIO with readFromBIO.
 */
package com.branonor.eap.openssl;

import com.sun.jna.Memory;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;
import java.io.IOException;
import java.security.InvalidParameterException;

/**
 * The {@code SSLSessionWindows} class provides native Windows OpenSSL implementation
 * of the basic SSL methods. This is only an adapter that does not perform any
 * changes on the commands from the OpenSSL library.
 *
 */

public class SSLSessionWindows implements ISSLSession
{
    /**
     * Both library handles are static, so every instance shares the same loaded libraries.
     */
    private static LibSSLeay libSSLeay = LibSSLeay.INSTANCE;
    private static LibEayLib libEay = LibEayLib.INSTANCE;

    /**
     * Each new instance repeats the global OpenSSL setup: it registers the algorithms, loads the
     * error strings and initialises the library.
     */
    public SSLSessionWindows()
    {
        libEay.OPENSSL_add_all_algorithms_conf();

        libSSLeay.SSL_load_error_strings();
        libSSLeay.SSL_library_init();
    }

    /**
     * Only the five protocol constants map to a method table. Any other SSLTypes value, such as
     * PEM or BIO_MEM, falls out of the switch into the exception. Being static synchronized, the
     * method locks the class rather than the instance.
     */
    private static synchronized Pointer getTLSMethod(SSLTypes method) throws InvalidParameterException {
        switch(method)
        {
            case TLSv1:
                return libSSLeay.TLSv1_method();
            case TLSv1Server:
                return libSSLeay.TLSv1_server_method();
            case TLSv1Client:
                return libSSLeay.TLSv1_client_method();
            case DTLSv1:
                return libSSLeay.DTLSv1_method();
            case SSL_v23:
                return libSSLeay.SSLv23_method();
        }
        throw new InvalidParameterException("The given method is not supported!");
    }

    /**
     * BIO_MEM is the only accepted type, and every other value throws. Memory BIOs let the caller
     * carry the ciphertext itself, for example inside EAP packets.
     */
    private synchronized Pointer getBIOType(SSLTypes type) {
        if (type == SSLTypes.BIO_MEM)
            return libEay.BIO_s_mem();
        throw new InvalidParameterException("The given BIO type is not implemented!");
    }

    /**
     * This always selects the accept (server) state, whereas initSSLObject picks the side from
     * isServerSide.
     */
    @Override
    public void setState(SSLEndpoint endpoint) {
        libSSLeay.SSL_set_accept_state(endpoint.ssl);
    }

    @Override
    public Pointer getSession(SSLEndpoint endpoint) {
        return libSSLeay.SSL_get_session(endpoint.ssl);
    }

    /**
     * The label length comes from the array itself. The context pointer is passed as NULL while
     * contextLength and useContext are forwarded as given, and the raw OpenSSL result is returned.
     */
    @Override
    public int exportKeying(SSLEndpoint endpoint, byte[] buffer, int keyingMaterialSize, byte[] prfLabel, int contextLength, int useContext) {
        return libSSLeay.SSL_export_keying_material(endpoint.ssl, buffer, keyingMaterialSize, prfLabel, prfLabel.length, Pointer.NULL, contextLength, useContext);
    }

    @Override
    public synchronized void initSSLContext(SSLEndpoint endpoint, SSLTypes method, String pathToCert, String pathToKey, SSLTypes certType, SSLTypes keyType, boolean needPartialWrite)
            throws IOException, NullPointerException, InvalidParameterException, SSLGeneralException
    {
        if (endpoint == null)
            throw new NullPointerException("SSLEndpoint object cannot be null!");

        // Both files must exist before any native object is made; otherwise endpoint.context is
        // left untouched. If a later step throws, endpoint.context already holds the new context,
        // and shutdown is what releases it.
        if (new File(pathToCert).exists() && new File(pathToKey).exists()) {
            // An unsupported method throws here, before any context exists.
            endpoint.context = libSSLeay.SSL_CTX_new(getTLSMethod(method));
            if (endpoint.context.equals(Pointer.NULL))
                throw new SSLGeneralException("Failed to create SSL Context!");

            int res = libSSLeay.SSL_CTX_set_cipher_list(endpoint.context, LibSSLeay.DEFAULT_CIPHER_LIST);
            if (res != 1)
                throw new SSLGeneralException("Failed to set the default cipher list!");

            // peer verification is off by default (SSL_VERIFY_NONE, no callback)
            libSSLeay.SSL_CTX_set_verify(endpoint.context, LibSSLeay.SSL_VERIFY_NONE, Pointer.NULL);

            // For PEM, the chain loader also picks up intermediate certificates that follow the
            // leaf in the same file. Other types load a single certificate using the mapped
            // file-type constant.
            if (certType == SSLTypes.PEM)
            {
                res = libSSLeay.SSL_CTX_use_certificate_chain_file(endpoint.context, pathToCert);
            }
            else
            {
                res = libSSLeay.SSL_CTX_use_certificate_file(endpoint.context, pathToCert, certKeyTypeToX509Const(certType));
            }

            if (res != 1)
                throw new SSLGeneralException("Failed to load the cert file " + pathToCert);

            res = libSSLeay.SSL_CTX_use_PrivateKey_file(endpoint.context, pathToKey, certKeyTypeToX509Const(keyType));
            if (res != 1)
                throw new SSLGeneralException("Failed to load the private key file " + pathToKey);

            // This confirms that the private key matches the certificate loaded above, so a
            // mismatched pair fails here rather than during the handshake.
            res = libSSLeay.SSL_CTX_check_private_key(endpoint.context);
            if (res != 1)
                throw new SSLGeneralException("Given key " + pathToKey + " seems to be not valid.");

            // SSL_CTRL_MODE with SSL_MODE_ENABLE_PARTIAL_WRITE
            if (needPartialWrite)
                libSSLeay.SSL_CTX_ctrl(endpoint.context, LibSSLeay.SSL_CTRL_MODE, LibSSLeay.SSL_MODE_ENABLE_PARTIAL_WRITE, Pointer.NULL);
        }
        else
        {
            throw new IOException("Cannot load the cert/key file: it seems, the file does not exist.");
        }
    }

    @Override
    public synchronized void initSSLObject(SSLEndpoint endpoint, boolean isServerSide, SSLTypes bioType, boolean needSetEOF, boolean skipSettingState)
    {
        if (endpoint == null)
            throw new NullPointerException("SSLEndpoint object cannot be null!");

        // initSSLContext must have succeeded first, because SSL_new copies its settings from this
        // context.
        if (endpoint.context == null || endpoint.context.equals(Pointer.NULL))
            throw new NullPointerException("SSL Context object seems to be not created/initialized.");

        // Creating SSL structure
        endpoint.ssl = libSSLeay.SSL_new(endpoint.context);
        if (endpoint.ssl.equals(Pointer.NULL))
            throw new SSLGeneralException("Cannot create the SSL object; the context may be in error state.");

        // The two BIOs are one-directional. inBIO holds bytes received from the peer for OpenSSL
        // to read, and outBIO collects records OpenSSL wants sent.
        endpoint.inBIO = libEay.BIO_new(getBIOType(bioType));
        if (endpoint.inBIO.equals(Pointer.NULL))
            throw new SSLGeneralException("Cannot create the input BIO.");

        endpoint.outBIO = libEay.BIO_new(getBIOType(bioType));
        if (endpoint.outBIO.equals(Pointer.NULL))
            throw new SSLGeneralException("Cannot create the output BIO.");

        // BIO_C_SET_BUF_MEM_EOF_RETURN: an empty memory BIO returns -1 instead of EOF
        if (bioType == SSLTypes.BIO_MEM && needSetEOF)
        {
            // With -1 as the EOF value, reading an empty memory BIO signals "retry" rather than
            // end of stream. The handshake and SSL_read then report WANT_READ instead of treating
            // the connection as closed.
            NativeLong eofV = new NativeLong(-1);
            libEay.BIO_ctrl(endpoint.inBIO, LibEayLib.BIO_C_SET_BUF_MEM_EOF_RETURN, eofV, Pointer.NULL);
            libEay.BIO_ctrl(endpoint.outBIO, LibEayLib.BIO_C_SET_BUF_MEM_EOF_RETURN, eofV, Pointer.NULL);
        }

        // Note: SSL takes "ownership" of the BIOs. Setting these IDs on an SSL session will cause them to be free'd
        // when the SSL session is freed.
        libSSLeay.SSL_set_bio(endpoint.ssl, endpoint.inBIO, endpoint.outBIO);
        // When the state is skipped, the caller must set it later, for example through setState,
        // before handshaking.
        if (!skipSettingState)
        {
            if (isServerSide)
                libSSLeay.SSL_set_accept_state(endpoint.ssl);
            else
                libSSLeay.SSL_set_connect_state(endpoint.ssl);
        }
    }

    @Override
    public synchronized int readFromBIO(SSLEndpoint endpoint, byte[] dataBuffer, int howMany) throws IOException
    {
        if (endpoint == null || endpoint.outBIO.equals(Pointer.NULL))
            throw new IOException("Output BIO is not initialized.");
        if (dataBuffer == null)
            throw new NullPointerException("Destination buffer is null.");

        // Drains up to howMany bytes of pending outgoing records and returns the count read, or a
        // value of zero or less when nothing is waiting.
        return libEay.BIO_read(endpoint.outBIO, dataBuffer, howMany);
    }

    @Override
    public synchronized void writeToBIO(SSLEndpoint endpoint, byte[] dataBuffer, int howMany) throws IOException
    {
        if (endpoint == null || endpoint.inBIO.equals(Pointer.NULL))
            throw new IOException("Input BIO is not initialized.");
        if (dataBuffer == null)
            throw new NullPointerException("Source buffer is null.");

        // Queues the peer's bytes so the next doHandshake or readFromSSL can consume them.
        libEay.BIO_write(endpoint.inBIO, dataBuffer, howMany);
    }

    @Override
    public synchronized void writeToSSL(SSLEndpoint endpoint, byte[] dataBuffer, int howMany) throws IOException
    {
        if (endpoint == null || endpoint.ssl.equals(Pointer.NULL))
            throw new IOException("SSL object is not initialized.");
        if (dataBuffer == null)
            throw new NullPointerException("Source buffer is null.");

        // Encrypts the plaintext; the resulting records land in outBIO and are fetched with
        // readFromBIO.
        libSSLeay.SSL_write(endpoint.ssl, dataBuffer, howMany);
    }

    @Override
    public synchronized int readFromSSL(SSLEndpoint endpoint, byte[] dataBuffer, int howMany) throws IOException
    {
        if (endpoint == null || endpoint.ssl.equals(Pointer.NULL))
            throw new IOException("SSL object is not initialized.");
        if (dataBuffer == null)
            throw new NullPointerException("Source buffer is null.");

        // Returns the number of decrypted bytes, or a value of zero or less that SSL_get_error
        // would classify.
        return libSSLeay.SSL_read(endpoint.ssl, dataBuffer, howMany);
    }

    @Override
    public synchronized void doHandshake(SSLEndpoint endpoint, boolean doNotThrow) throws IOException
    {
        if (endpoint == null || endpoint.ssl.equals(Pointer.NULL))
            throw new IOException("SSL object is not initialized.");
        int res = libSSLeay.SSL_do_handshake(endpoint.ssl);
        // With doNotThrow set, every result is ignored and the caller must judge progress another
        // way. For example, if no peer data is queued yet, res is -1 and SSL_get_error gives
        // WANT_READ, so SSLWantReadException is thrown; the caller then writes more bytes with
        // writeToBIO and calls again.
        if (res != 1 && !doNotThrow)
        {
            int error = libSSLeay.SSL_get_error(endpoint.ssl, res);

            if (error == LibSSLeay.SSL_ERROR_WANT_READ)
                throw new SSLWantReadException();
            if (error == LibSSLeay.SSL_ERROR_WANT_WRITE)
                throw new SSLWantWriteException();
            throw new IOException("SSL handshake failed (SSL error " + error + ").");
        }
    }

    @Override
    public synchronized void shutdown(SSLEndpoint endpoint)
    {
        if (endpoint != null)
        {
            // SSL_CTX_free only drops one reference. The SSL object holds its own, so the context
            // stays alive until SSL_free below.
            if (endpoint.context != null && !endpoint.context.equals(Pointer.NULL))
            {
                libSSLeay.SSL_CTX_free(endpoint.context);
                endpoint.context = Pointer.NULL;
            }
            if (endpoint.ssl != null && !endpoint.ssl.equals(Pointer.NULL))
            {
                libSSLeay.SSL_free(endpoint.ssl);
                endpoint.ssl = Pointer.NULL;
            }
            // The BIOs are not freed here because SSL_set_bio handed them to the SSL object and
            // SSL_free releases them. Since every handle is reset to Pointer.NULL, a second call
            // frees nothing.
            endpoint.inBIO = Pointer.NULL;
            endpoint.outBIO = Pointer.NULL;
        }
    }

    /**
     * Call this after initSSLContext and before initSSLObject, because SSL objects copy the verify
     * mode from the context when they are created.
     */
    @Override
    public void enablePeerVerification(SSLEndpoint endpoint, String caBundlePath) throws IOException, SSLGeneralException {
        if (endpoint == null || endpoint.context == null || endpoint.context.equals(Pointer.NULL))
            throw new NullPointerException("SSL Context object seems to be not created/initialized.");
        if (caBundlePath == null || !new File(caBundlePath).exists())
            throw new IOException("Client CA trust bundle not found: " + caBundlePath);

        // Loads the trusted CA certificates used to check the client's chain; no CA directory is
        // given.
        int res = libSSLeay.SSL_CTX_load_verify_locations(endpoint.context, caBundlePath, null);
        if (res != 1)
            throw new SSLGeneralException("Failed to load client CA bundle: " + caBundlePath);

        // The CA names are advertised to the client in the certificate request. A file that yields
        // no list is tolerated, and only verification itself relies on the bundle loaded above.
        Pointer caList = libSSLeay.SSL_load_client_CA_file(caBundlePath);
        if (caList != null && !caList.equals(Pointer.NULL))
            libSSLeay.SSL_CTX_set_client_CA_list(endpoint.context, caList);

        // Caps how many intermediate certificates may lie between the client certificate and a
        // trusted root.
        libSSLeay.SSL_CTX_set_verify_depth(endpoint.context, 5);
        // SSL_VERIFY_PEER | SSL_VERIFY_FAIL_IF_NO_PEER_CERT
        libSSLeay.SSL_CTX_set_verify(endpoint.context,
                LibSSLeay.SSL_VERIFY_PEER | LibSSLeay.SSL_VERIFY_FAIL_IF_NO_PEER_CERT,
                Pointer.NULL);
    }

    @Override
    public byte[] getPeerCertificateDer(SSLEndpoint endpoint) {
        if (endpoint == null || endpoint.ssl == null || endpoint.ssl.equals(Pointer.NULL))
            return null;
        Pointer x509 = libSSLeay.SSL_get_peer_certificate(endpoint.ssl);
        if (x509 == null || x509.equals(Pointer.NULL))
            return null;
        try {
            // The first call, with no output pointer, returns only the DER length, so the buffer
            // can be sized exactly. A length of zero or less yields null.
            int len = libEay.i2d_X509(x509, null);
            if (len <= 0)
                return null;
            Memory buffer = new Memory(len);
            // i2d_X509 advances the pointer held inside the reference, but buffer still marks the
            // start, so the copy below reads from offset 0. The finally block releases the
            // reference returned by SSL_get_peer_certificate on every path.
            libEay.i2d_X509(x509, new PointerByReference(buffer));
            return buffer.getByteArray(0, len);
        } finally {
            libEay.X509_free(x509);
        }
    }

    @Override
    public long getVerifyResult(SSLEndpoint endpoint) {
        if (endpoint == null || endpoint.ssl == null || endpoint.ssl.equals(Pointer.NULL))
            return -1;
        // Returns -1 when there is no SSL object. Otherwise it returns OpenSSL's verification
        // code, where 0 (X509_V_OK) is also reported when the peer sent no certificate.
        return libSSLeay.SSL_get_verify_result(endpoint.ssl).longValue();
    }

    // Maps to OpenSSL SSL_FILETYPE_PEM / SSL_FILETYPE_ASN1 / default file type values
    private synchronized int certKeyTypeToX509Const(SSLTypes type) throws InvalidParameterException {
        // Only PEM, ASN1 and DEFAULT are mapped; any other SSLTypes value throws.
        switch(type)
        {
            case PEM:
                return LibSSLeay.X509_FILETYPE_PEM;
            case ASN1:
                return LibSSLeay.X509_FILETYPE_ASN1;
            case DEFAULT:
                return LibSSLeay.X509_FILETYPE_DEFAULT;
        }
        throw new InvalidParameterException("The given type is not supported!");
    }
}
