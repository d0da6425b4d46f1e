/*
 * Runs an OpenSSL TLS session through the JNA bindings LibSSL and LibCrypto, with records moving
 * through two memory BIOs instead of a socket. A caller builds the context with initSSLContext,
 * can tighten it with enablePeerVerification, and then creates the SSL object and its BIO pair
 * with initSSLObject. Bytes from the network go in with writeToBIO. doHandshake and
 * readFromSSL/writeToSSL drive the engine, and readFromBIO pulls out the bytes to send. All native
 * handles live on the SSLEndpoint passed to each call, while the bindings and the peer-certificate
 * capability flag are static and shared by every instance.
 */
package com.branonor.eap.openssl;

import com.sun.jna.Memory;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;
import java.io.IOException;
import java.security.InvalidParameterException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Only some methods are synchronized on the instance (the context and object setup, the four
 * read/write calls and the two mapping helpers). The others, including doHandshake, shutdown,
 * exportKeying and the verification methods, are not, and all per-session state is held in the
 * SSLEndpoint rather than in this object.
 */
public class SSLSessionUnix implements ISSLSession
{
    private static final Logger LOGGER = LoggerFactory.getLogger(SSLSessionUnix.class);

    /**
     * These are static and assigned only in the constructor, so every method needs at least one
     * SSLSessionUnix to have been constructed before it can reach the native libraries.
     */
    private static LibCrypto libCrypto;
    private static LibSSL libSSL;

    /**
     * Cached capability of the installed libssl: does it export
     * SSL_get1_peer_certificate (OpenSSL 3.x) or only the older
     * SSL_get_peer_certificate? Decided on first use.
     */
    private static volatile Boolean openSsl3PeerCert;

    /**
     * Constructor
     */
    public SSLSessionUnix()
    {
        libCrypto = LibCrypto.INSTANCE;
        libSSL = LibSSL.INSTANCE;
    }


    /**
     * @param type
     * @return
     */
    private synchronized int certKeyTypeToX509Const(SSLTypes type) throws InvalidParameterException
    {
        // Maps the file-format enum to the constant expected by the SSL_CTX_use_*_file calls; any
        // other SSLTypes value, such as BIO_MEM or a method type, throws
        // InvalidParameterException.
        switch ( type )
        {
            case PEM:
                // SSL_FILETYPE_PEM
                return LibSSL.X509_FILETYPE_PEM;
            case ASN1:
                // SSL_FILETYPE_ASN1
                return LibSSL.X509_FILETYPE_ASN1;
            case DEFAULT:
                // SSL_FILETYPE_DEFAULT
                return LibSSL.X509_FILETYPE_DEFAULT;
            default:
                throw new InvalidParameterException("The given type is not supported!");
        }
    }


    /**
     * @param type
     * @return
     */
    private synchronized Pointer getBIOType(SSLTypes type)
    {
        // BIO_s_mem returns a method table, which BIO_new in initSSLObject turns into a BIO
        // instance; no other BIO type is produced, and anything else throws.
        if ( type == SSLTypes.BIO_MEM )
            return libCrypto.BIO_s_mem();

        throw new InvalidParameterException("The given BIO type is not implemented!");
    }


    /**
     * Sets passive state to negotiate the handshakes.
     */
    @Override
    public void setState(SSLEndpoint endpoint)
    {
        // Puts the SSL object in server (accept) mode; endpoint.ssl must already have been set by
        // initSSLObject.
        libSSL.SSL_set_accept_state(endpoint.ssl);
    }


    /**
     * @param endpoint
     * @return
     */
    @Override
    public Pointer getSession(SSLEndpoint endpoint)
    {
        // SSL_get_session returns the session without taking a reference, so the caller must not
        // free it, and it is valid only while endpoint.ssl lives.
        return libSSL.SSL_get_session(endpoint.ssl);
    }


    /**
     * Export the extra key material from the SSL
     *
     * @param endpoint
     * @param buffer
     * @param keyingMaterialSize
     * @param prfLabel
     * @param contextLength
     * @param useContext
     * @return
     */
    @Override
    public int exportKeying(SSLEndpoint endpoint, byte[] buffer, int keyingMaterialSize, byte[] prfLabel, int contextLength,
                            int useContext)
    {
        // No context bytes are passed; contextLength and useContext go straight to the matching
        // arguments. OpenSSL returns 1 on success.
        return libSSL.SSL_export_keying_material(endpoint.ssl, buffer,
                                                 keyingMaterialSize, prfLabel, prfLabel.length, Pointer.NULL, contextLength, useContext);
    }


    /**
     * @param endpoint
     * @param method
     */
    @Override
    public synchronized void initSSLContext(SSLEndpoint endpoint, SSLTypes method, String pathToCert, String pathToKey,
                                            SSLTypes certType, SSLTypes keyType, boolean needPartialWrite) throws IOException,
            NullPointerException,
            InvalidParameterException,
            SSLGeneralException
    {
        // All validation happens before SSL_CTX_new, so a missing endpoint or file allocates no
        // native context.
        if ( endpoint == null )
            throw new NullPointerException("SSLEndpoint object cannot be null!");

        // new File(null) throws NullPointerException, so a null path fails here. Only existence is
        // checked, so an unreadable file fails later in the matching load call.
        if ( !new File(pathToCert).exists() || !new File(pathToKey).exists() )
            throw new IOException("Cannot load the cert/key file: it seems, the file does not exist.");

        // getTLSMethod throws for an unsupported method before any context is allocated.
        endpoint.context = libSSL.SSL_CTX_new(getTLSMethod(method));

        // From here on, an exception leaves the created context stored in endpoint.context, where
        // shutdown frees it.
        if ( endpoint.context.equals(Pointer.NULL) )
            throw new SSLGeneralException("Failed to create SSL Context!");

        // "@STRENGTH" orders the remaining suites by key strength; anonymous, low, export and
        // MD5 suites are excluded.
        int res = libSSL.SSL_CTX_set_cipher_list(endpoint.context, LibSSL.DEFAULT_CIPHER_LIST);

        // SSL_CTX_set_cipher_list returns 1 only when at least one cipher could be selected from
        // the list.
        if ( res != 1 )
            throw new SSLGeneralException("Failed to set the default cipher list!");

        // SSL_VERIFY_NONE; peer verification is turned on by enablePeerVerification
        libSSL.SSL_CTX_set_verify(endpoint.context, LibSSL.SSL_VERIFY_NONE, Pointer.NULL);

        // For PEM the chain-file call is used, so intermediate certificates that follow the leaf
        // in the same file are sent as well. ASN1 and DEFAULT load a single certificate with the
        // mapped type constant.
        if ( certType == SSLTypes.PEM )
            res = libSSL.SSL_CTX_use_certificate_chain_file(endpoint.context, pathToCert);
        else
            res = libSSL.SSL_CTX_use_certificate_file(endpoint.context, pathToCert, certKeyTypeToX509Const(certType));

        if ( res != 1 )
            throw new SSLGeneralException("Failed to load the cert file " + pathToCert);

        // keyType is mapped separately, so the key file may use a different format from the
        // certificate.
        res = libSSL.SSL_CTX_use_PrivateKey_file(endpoint.context, pathToKey, certKeyTypeToX509Const(keyType));

        if ( res != 1 )
            throw new SSLGeneralException("Failed to load the private key file " + pathToKey);

        // This confirms the private key matches the public key of the loaded certificate, so it
        // must come after both loads.
        res = libSSL.SSL_CTX_check_private_key(endpoint.context);
        if ( res != 1 )
            throw new SSLGeneralException("Given key " + pathToKey + " seems to be not valid.");

        // SSL_CTRL_MODE (33), SSL_MODE_ENABLE_PARTIAL_WRITE (1)
        if ( needPartialWrite )
            libSSL.SSL_CTX_ctrl(endpoint.context, LibSSL.SSL_CTRL_MODE, LibSSL.SSL_MODE_ENABLE_PARTIAL_WRITE, Pointer.NULL);

        // Best-effort cap at TLS 1.2; a failure here never blocks the handshake.
        capAtTls12(endpoint);
    }


    /**
     * Cap the EAP TLS context at TLS 1.2. Best-effort: a missing/unsupported
     * call is logged at debug level but must never block the handshake.
     */
    private void capAtTls12(SSLEndpoint endpoint)
    {
        // UnsatisfiedLinkError is caught along with RuntimeException, so a binding problem is only
        // logged and initSSLContext still completes.
        try
        {
            // SSL_CTRL_SET_MAX_PROTO_VERSION (124), TLS1_2_VERSION (0x0303)
            int result = libSSL.SSL_CTX_ctrl(endpoint.context,
                                             LibSSL.SSL_CTRL_SET_MAX_PROTO_VERSION,
                                             LibSSL.TLS1_2_VERSION,
                                             Pointer.NULL);
            // SSL_CTX_ctrl returns 1 on success; on any other value the context keeps its default
            // maximum version.
            if ( result != 1 )
            {
                LOGGER.debug("Could not cap the EAP TLS context at TLS 1.2 (result=" + result + ").");
            }
        }
        catch ( UnsatisfiedLinkError | RuntimeException e )
        {
            LOGGER.debug("Could not cap the EAP TLS context at TLS 1.2: " + e.getMessage());
        }
    }


    /**
     * @param endpoint
     * @param isServerSide
     * @param bioType
     */
    @Override
    public synchronized void initSSLObject(SSLEndpoint endpoint, boolean isServerSide, SSLTypes bioType,
                                           boolean needSetEOF, boolean skipSettingState)
    {
        if ( endpoint == null )
            throw new NullPointerException("SSLEndpoint object cannot be null!");

        // initSSLContext must have run first; a null or Pointer.NULL context is reported as
        // NullPointerException, not SSLGeneralException.
        if ( endpoint.context == null || endpoint.context.equals(Pointer.NULL) )
            throw new NullPointerException("SSL Context object seems to be not created/initialized.");

        // SSL_new copies settings such as the verify mode from the context when it runs, so
        // enablePeerVerification has to be called before this for it to affect this SSL object.
        endpoint.ssl = libSSL.SSL_new(endpoint.context);

        if ( endpoint.ssl.equals(Pointer.NULL) )
            throw new SSLGeneralException("Cannot create the SSL object; the context may be in error state.");

        // getBIOType throws for non-memory types, so both BIOs are memory BIOs. inBIO carries
        // bytes received from the peer into the engine, and outBIO collects the bytes the engine
        // produces for sending.
        endpoint.inBIO = libCrypto.BIO_new(getBIOType(bioType));

        if ( endpoint.inBIO.equals(Pointer.NULL) )
            throw new SSLGeneralException("Cannot create the input BIO.");

        endpoint.outBIO = libCrypto.BIO_new(getBIOType(bioType));

        if ( endpoint.outBIO.equals(Pointer.NULL) )
            throw new SSLGeneralException("Cannot create the output BIO.");

        // An empty memory BIO normally reports end of file. With the EOF return set to -1, an
        // empty read returns -1 with the retry flag instead, so the handshake and SSL_read report
        // WANT_READ rather than a closed connection.
        if ( bioType == SSLTypes.BIO_MEM && needSetEOF )
        {
            NativeLong eofV = new NativeLong(-1L);
            libCrypto.BIO_ctrl(endpoint.inBIO, LibCrypto.BIO_C_SET_BUF_MEM_EOF_RETURN, eofV, Pointer.NULL);
            libCrypto.BIO_ctrl(endpoint.outBIO, LibCrypto.BIO_C_SET_BUF_MEM_EOF_RETURN, eofV, Pointer.NULL);
        }

        // Set up the BIOs to the SSL object
        libSSL.SSL_set_bio(endpoint.ssl, endpoint.inBIO, endpoint.outBIO);

        // With skipSettingState the role is left unset, and setState can put the object into
        // accept mode later.
        if ( !skipSettingState )
        {
            if ( isServerSide )
                libSSL.SSL_set_accept_state(endpoint.ssl);
            else
                libSSL.SSL_set_connect_state(endpoint.ssl);
        }
    }


    /**
     * @param endpoint
     * @param dataBuffer
     * @param howMany
     */
    @Override
    public synchronized int readFromBIO(SSLEndpoint endpoint, byte[] dataBuffer, int howMany) throws IOException
    {
        // Reads from outBIO, which holds the TLS records the engine produced for the peer.
        // BIO_read returns the number of bytes copied, up to howMany, or 0 or -1 when nothing is
        // buffered (-1 when the EOF return was set).
        if ( endpoint == null || endpoint.outBIO.equals(Pointer.NULL) )
            throw new IOException("Input BIO is not initialized.");

        if ( dataBuffer == null )
            throw new NullPointerException("Destination buffer is null.");

        return libCrypto.BIO_read(endpoint.outBIO, dataBuffer, howMany);
    }


    /**
     * @param endpoint
     * @param dataBuffer
     * @param howMany
     */
    @Override
    public synchronized void writeToBIO(SSLEndpoint endpoint, byte[] dataBuffer, int howMany) throws IOException
    {
        // Appends bytes received from the peer to inBIO, where the next SSL_do_handshake or
        // SSL_read consumes them.
        if ( endpoint == null || endpoint.inBIO.equals(Pointer.NULL) )
            throw new IOException("Input BIO is not initialized.");

        if ( dataBuffer == null )
            throw new NullPointerException("Source buffer is null.");

        libCrypto.BIO_write(endpoint.inBIO, dataBuffer, howMany);
    }


    /**
     * @param endpoint
     * @param dataBuffer
     * @param howMany
     */
    @Override
    public synchronized void writeToSSL(SSLEndpoint endpoint, byte[] dataBuffer, int howMany) throws IOException
    {
        // SSL_write encrypts the plaintext into TLS records placed in outBIO, and readFromBIO then
        // drains them.
        if ( endpoint == null || endpoint.ssl.equals(Pointer.NULL) )
            throw new IOException("SSL object is not initialized.");

        if ( dataBuffer == null )
            throw new NullPointerException("Source buffer is null.");

        libSSL.SSL_write(endpoint.ssl, dataBuffer, howMany);
    }


    /**
     * @param endpoint
     * @param dataBuffer
     * @param howMany
     */
    @Override
    public synchronized int readFromSSL(SSLEndpoint endpoint, byte[] dataBuffer, int howMany) throws IOException
    {
        // Decrypts records fed earlier through writeToBIO and returns the plaintext byte count, or
        // a value of 0 or less that SSL_get_error can classify.
        if ( endpoint == null || endpoint.ssl.equals(Pointer.NULL) )
            throw new IOException("SSL object is not initialized.");

        if ( dataBuffer == null )
            throw new NullPointerException("Source buffer is null.");

        return libSSL.SSL_read(endpoint.ssl, dataBuffer, howMany);
    }


    /**
     * @param endpoint
     * @param doNotThrow
     * @throws IOException
     */
    @Override
    public void doHandshake(SSLEndpoint endpoint, boolean doNotThrow) throws IOException
    {
        if ( endpoint == null || endpoint.ssl.equals(Pointer.NULL) )
            throw new IOException("SSL object is not initialized.");

        // Each call advances the handshake as far as the buffered input allows. Callers repeat a
        // loop: drain outBIO with readFromBIO, write the peer's reply with writeToBIO, and call
        // this again.
        int res = libSSL.SSL_do_handshake(endpoint.ssl);

        // With doNotThrow, every result is ignored, so completion cannot be told apart from a
        // pending or failed handshake. Without it, a normal return means SSL_do_handshake returned
        // 1.
        if ( res != 1 && !doNotThrow )
        {
            // WANT_READ and WANT_WRITE mean the handshake goes on; any other error ends it.
            int error = libSSL.SSL_get_error(endpoint.ssl, res);

            if ( error == LibSSL.SSL_ERROR_WANT_READ )
                throw new SSLWantReadException();

            if ( error == LibSSL.SSL_ERROR_WANT_WRITE )
                throw new SSLWantWriteException();

            throw new IOException("SSL handshake failed (SSL error " + error + ").");
        }
    }


    /**
     * @param endpoint
     */
    @Override
    public void shutdown(SSLEndpoint endpoint)
    {
        if ( endpoint == null )
            return;

        if ( endpoint.context != null && !endpoint.context.equals(Pointer.NULL) )
        {
            // SSL_CTX_free drops only one reference, and the SSL object holds its own reference to
            // the context. Freeing the context first is therefore valid, and the context is
            // released when SSL_free drops the last reference.
            libSSL.SSL_CTX_free(endpoint.context);
            endpoint.context = Pointer.NULL;
        }

        if ( endpoint.ssl != null && !endpoint.ssl.equals(Pointer.NULL) )
        {
            // SSL_free also frees both BIOs attached with SSL_set_bio, so below the BIO fields are
            // only cleared, never freed separately.
            libSSL.SSL_free(endpoint.ssl);
            endpoint.ssl = Pointer.NULL;
        }

        // With every handle reset to Pointer.NULL, a second shutdown does nothing, and the
        // read/write methods throw IOException instead of using freed handles.
        endpoint.inBIO = Pointer.NULL;
        endpoint.outBIO = Pointer.NULL;
    }


    /**
     * Turns a context into one that requires a client certificate, checked against a CA bundle
     * file. It must run after initSSLContext, which sets verification to none, and before
     * initSSLObject.
     */
    @Override
    public void enablePeerVerification(SSLEndpoint endpoint, String caBundlePath) throws IOException, SSLGeneralException
    {
        if ( endpoint == null || endpoint.context == null || endpoint.context.equals(Pointer.NULL) )
            throw new NullPointerException("SSL Context object seems to be not created/initialized.");

        if ( caBundlePath == null || !new File(caBundlePath).exists() )
            throw new IOException("Client CA trust bundle not found: " + caBundlePath);

        // The null directory argument means trust anchors are loaded only from the bundle file.
        int res = libSSL.SSL_CTX_load_verify_locations(endpoint.context, caBundlePath, null);

        if ( res != 1 )
            throw new SSLGeneralException("Failed to load client CA bundle: " + caBundlePath);

        // Advertise the CA subjects to the client; skipped if the list cannot be loaded.
        Pointer caList = libSSL.SSL_load_client_CA_file(caBundlePath);

        // SSL_CTX_set_client_CA_list takes ownership of the list, so it is not freed here.
        if ( caList != null && !caList.equals(Pointer.NULL) )
            libSSL.SSL_CTX_set_client_CA_list(endpoint.context, caList);

        // Caps the depth of the certificate chain that verification will accept at 5.
        libSSL.SSL_CTX_set_verify_depth(endpoint.context, 5);

        // SSL_VERIFY_PEER | SSL_VERIFY_FAIL_IF_NO_PEER_CERT
        libSSL.SSL_CTX_set_verify(endpoint.context,
                                  LibSSL.SSL_VERIFY_PEER | LibSSL.SSL_VERIFY_FAIL_IF_NO_PEER_CERT,
                                  Pointer.NULL);
    }


    /**
     * Returns the peer certificate in DER form. It returns null when there is no SSL object, the
     * peer sent no certificate, or encoding yields no bytes.
     */
    @Override
    public byte[] getPeerCertificateDer(SSLEndpoint endpoint)
    {
        if ( endpoint == null || endpoint.ssl == null || endpoint.ssl.equals(Pointer.NULL) )
            return null;

        // Both functions peerCertificate may call return a counted reference, which the X509_free
        // in the finally block balances.
        Pointer x509 = peerCertificate(endpoint.ssl);

        if ( x509 == null || x509.equals(Pointer.NULL) )
            return null;

        try
        {
            // With a null output argument, i2d_X509 only computes the encoded length.
            int len = libCrypto.i2d_X509(x509, null);

            if ( len <= 0 )
                return null;

            Memory buffer = new Memory(len);
            // This call writes len bytes and advances the pointer held in the PointerByReference,
            // but buffer still points at the start, so reading from offset 0 returns the whole
            // encoding.
            libCrypto.i2d_X509(x509, new PointerByReference(buffer));
            return buffer.getByteArray(0, len);
        }
        finally
        {
            libCrypto.X509_free(x509);
        }
    }


    /**
     * Fetches the peer certificate, preferring SSL_get1_peer_certificate
     * (OpenSSL 3.x) and falling back to SSL_get_peer_certificate when that
     * symbol cannot be linked. The outcome is cached for all later calls.
     */
    private Pointer peerCertificate(Pointer ssl)
    {
        // The first call probes the newer symbol; JNA throws UnsatisfiedLinkError when a function
        // is missing from the loaded library.
        if ( openSsl3PeerCert == null )
        {
            try
            {
                Pointer cert = libSSL.SSL_get1_peer_certificate(ssl);
                openSsl3PeerCert = Boolean.TRUE;
                return cert;
            }
            catch ( UnsatisfiedLinkError e )
            {
                openSsl3PeerCert = Boolean.FALSE;
                LOGGER.info("libssl has no SSL_get1_peer_certificate (pre-3.0); using SSL_get_peer_certificate.");
            }
        }

        // Once probed, the cached flag selects the function directly, with no further exception
        // handling.
        return openSsl3PeerCert.booleanValue() ? libSSL.SSL_get1_peer_certificate(ssl)
                                               : libSSL.SSL_get_peer_certificate(ssl);
    }


    /**
     * Returns -1 when there is no SSL object. Otherwise it returns the result recorded during
     * verification, which stays X509_V_OK (0) when no peer certificate was presented.
     */
    @Override
    public long getVerifyResult(SSLEndpoint endpoint)
    {
        if ( endpoint == null || endpoint.ssl == null || endpoint.ssl.equals(Pointer.NULL) )
            return -1L;

        return libSSL.SSL_get_verify_result(endpoint.ssl).longValue();
    }


    /**
     * @param method
     * @return
     */
    private synchronized Pointer getTLSMethod(SSLTypes method) throws InvalidParameterException
    {
        // TLSv1 and DTLSv1 map to fixed-version methods. TLSv1Server, TLSv1Client and SSL_v23 map
        // to version-flexible methods, which negotiate the highest common version up to the cap
        // set by capAtTls12.
        switch ( method )
        {
            case TLSv1:
                return libSSL.TLSv1_method();

            case TLSv1Server:
                return libSSL.TLS_server_method();

            case TLSv1Client:
                return libSSL.TLS_client_method();

            case DTLSv1:
                return libSSL.DTLSv1_method();

            case SSL_v23:
                return libSSL.TLS_method();

            default:
                throw new InvalidParameterException("The given method is not supported!");
        }
    }
}
