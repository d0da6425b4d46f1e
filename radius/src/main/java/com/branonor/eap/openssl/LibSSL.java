package com.branonor.eap.openssl;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

/**
 * JNA binding to the ssl library; the constants below mirror native header values and must match
 * them exactly, since JNA passes them unchecked.
 */
public interface LibSSL extends Library {
    LibSSL INSTANCE = Native.load("ssl", LibSSL.class);

    // File types, PEM types, for certificates and keys
    int X509_FILETYPE_PEM = 1;
    /**
     * Used where a certificate or key file holds DER rather than PEM.
     */
    int X509_FILETYPE_ASN1 = 2;
    int X509_FILETYPE_DEFAULT = 3;

    // client certificate verification
    // Ignore the peer's certificate
    int SSL_VERIFY_NONE = 0x00;

    // Verify the peer's certificate
    int SSL_VERIFY_PEER = 0x01;

    // SSL_VERIFY_FAIL_IF_NO_PEER_CERT - Fail verification if the peer
    // has no certificate (ignored on the client side)
    int SSL_VERIFY_FAIL_IF_NO_PEER_CERT = 0x02;

    // Verification result for a valid certificate
    int X509_V_OK = 0;

    //  When retrying a write operation, also accept shorter writes, i.e. the
    //  data has already been partially written to the ssl connection.
    int SSL_MODE_ENABLE_PARTIAL_WRITE = 1;

    /**
     * Pass to SSL_CTX_ctrl with larg holding mode bits such as SSL_MODE_ENABLE_PARTIAL_WRITE.
     */
    int SSL_CTRL_MODE = 33;

    /**
     * Pass to SSL_CTX_ctrl with larg set to a protocol version, e.g. TLS1_2_VERSION (0x0303), to
     * cap negotiation at TLS 1.2.
     */
    int SSL_CTRL_SET_MAX_PROTO_VERSION = 124;

    // TLS 1.2
    int TLS1_2_VERSION = 0x0303;

    // Size of the SSL3 client/server random
    int SSL3_RANDOM_SIZE = 32;

    /**
     * Trailing space is part of the value; string comparisons must keep it.
     */
    String TLS_ST_OK = "SSLOK ";
    String DEFAULT_CIPHER_LIST = "ALL:!aNULL:!LOW:!EXP:!MD5:@STRENGTH";

    // used by SSL_do_handshake()
    int SSL_ERROR_NONE = 0;

    // A failure in the SSL library, usually a protocol error.
    int SSL_ERROR_SSL = 1;

    /**
     * Handshake or read needs more inbound bytes; feed the read BIO and call again rather than
     * failing.
     */
    int SSL_ERROR_WANT_READ = 2;

    /**
     * Output is pending; drain the write BIO and call again.
     */
    int SSL_ERROR_WANT_WRITE = 3;

    /**
     * Certificate lookup is still pending; the call must be repeated.
     */
    int SSL_ERROR_WANT_X509_LOOKUP = 4;

    // A system-level I/O error occurred.
    int SSL_ERROR_SYSCALL = 5;

    /**
     * Numeric form of the finished-handshake state, paired with the string TLS_ST_OK.
     */
    int TLS_ST_OK_NUM = 1;

    /**
     * Must run before any other SSL call in this binding.
     */
    int OPENSSL_init_ssl(long opts, Pointer settings);

    /**
     * Fixed-version method; TLS_method allows negotiation instead.
     */
    Pointer TLSv1_method();

    /**
     * Version-flexible methods; pair with SSL_CTRL_SET_MAX_PROTO_VERSION to limit the upper
     * version.
     */
    Pointer TLS_server_method();

    Pointer TLS_client_method();

    Pointer DTLSv1_method();

    /**
     * Usable on either side; the role is set later with SSL_set_accept_state or
     * SSL_set_connect_state.
     */
    Pointer TLS_method();

    /**
     * SSL_get_session() retrieves the SSL_SESSION assigned to the SSL. This is
     * the SSL_SESSION of the last started session or the session which is
     * still busy in the handshake process.
     * SSL_get1_session() increments the reference count of this session.
     */
    Pointer SSL_get_session(Pointer ssl);

    /**
     * Exports keying material into 'out' buffer. A number of parameters
     * like context and context length can be used to add a context to the derivation function.
     * Note that label should be an 'ASCII' string to be compatible with
     * the RFC5705 standards, i.e. 'EXTRACTOR-dtls_srtp',
     * 'EXPORTER-some-label', etc.
     *
     * @param ssl            An SSL state handler which has been initialized with SSL_new()
     * @param out            Buffer to receive keying material.
     * @param outLength      Length of the buffer pointed to by 'out'.
     * @param label          String to use as label in the key derivation function.
     * @param labelLength    Length of the label.
     * @param context        Value to be hashed as part of the derivation function in the TLS layer.
     * @param contextLength  Length of the context.
     * @param useContext     Set to 0 or 1. If set to 0, the hashing approach used is slightly different(see RFC 5705).
     * @return 0 if an error occurs, non-zero if successful.
     */
    int SSL_export_keying_material(
            Pointer ssl,
            byte[] out,
            long outLength,
            byte[] label,
            long labelLength,
            Pointer context,
            long contextLength,
            int useContext
    );

    /**
     * Create a new SSL_CTX object as framework for TLS/SSL enabled functions.
     */
    Pointer SSL_CTX_new(Pointer method);

    /**
     * Frees the context; SSL objects made from it hold their own reference, so they stay usable
     * after this call.
     */
    void SSL_CTX_free(Pointer ctx);

    /**
     * Adds the first private key found in file to ctx. The formatting type of the key must be specified from
     * one of the following constants:
     *
     * SSL_FILETYPE_PEM ("PEM")
     * SSL_FILETYPE_ASN1 ("ASN1")
     *
     * @param ctx      An SSL Context
     * @param file     The location of the private key file
     * @param type     Either SSL_FILETYPE_PEM or SSL_FILETYPE_ASN1.
     * @return 1 if successful or 0 if unsuccessful.
     */
    int SSL_CTX_use_PrivateKey_file(Pointer ctx, String file, int type);

    /**
     * Loads the first certificate found in file into ctx. The formatting type of the certificate must be specified from
     * one of the following constants:
     *
     *  SSL_FILETYPE_PEM ("PEM")
     *  SSL_FILETYPE_ASN1 ("ASN1")
     *
     * @param ctx      An SSL Context
     * @param file     Location of the certificate file
     * @param type     Either SSL_FILETYPE_PEM or SSL_FILETYPE_ASN1.
     * @return  1 if successful or 0 if unsuccessful.
     */
    int SSL_CTX_use_certificate_file(Pointer ctx, String file, int type);

    /**
     * Loads a certificate chain from file into ctx. The file is in PEM format and must contain the subject certificate,
     * preceded by any relevant certificates of certificate authorities (CA).
     *
     * @param ctx      An SSL Context
     * @param file     Location of the certificate file
     * @return 1 if successful or 0 if unsuccessful.
     */
    int SSL_CTX_use_certificate_chain_file(Pointer ctx, String file);

    /**
     * Checks the consistency of a private key with the corresponding certificate loaded into ctx.
     *
     * @param ctx      An SSL Context
     * @return 1 if the keys match, and 0 if an error occurred.
     */
    int SSL_CTX_check_private_key(final Pointer ctx);

    /**
     * Generic control call on an SSL Context, e.g. SSL_CTRL_MODE or SSL_CTRL_SET_MAX_PROTO_VERSION.
     *
     * @param ctx    An SSL Context
     * @param cmd    The control command.
     * @param larg   Numeric argument of the command.
     * @param parg   Pointer argument of the command.
     * @return  A command-dependent value.
     */
    int SSL_CTX_ctrl(Pointer ctx, int cmd, int larg, Pointer parg);

    /**
     * Sets the verification flags for ctx to be mode and specifies the verify_callback function to be used. If no callback
     * function shall be specified, the NULL pointer can be used for verify_callback.
     *
     * @param ctx             An SSL Context
     * @param mode            flags
     * @param verify_callback Verification callback
     */
    void SSL_CTX_set_verify(Pointer ctx, int mode, Pointer verify_callback);

    /**
     * Sets the list of available ciphers for ctx using the control string str. The format of the string is described
     * in ciphers(1). The list of ciphers is inherited by all ssl objects created from ctx.
     *
     * @param ctx  A SSL Context
     * @param str  String in ciphers(1) format, i.e. "RC4-MD5:ALL"
     * @return  1 if any cipher could be selected and 0 on complete failure.
     */
    int SSL_CTX_set_cipher_list(Pointer ctx, String str);

    /**
     * SSL_CTX_load_verify_locations() specifies the locations for ctx, at which CA certificates for verification purposes
     * are located. The certificates available via CAfile and CApath are trusted.
     *
     * @param ctx     An SSL Context
     * @param CAfile  A PEM format CAfile
     * @param CApath  A directory containing one CAfile in PEM format per file for each CA.
     * @return    1 if successful, and 0 if an error occurs.
     */
    int SSL_CTX_load_verify_locations(Pointer ctx, String CAfile, String CApath);

    /**
     * SSL_load_client_CA_file() reads certificates from file and returns a STACK_OF(X509_NAME) with the subject names
     * found. This function is used to create the client CA list for SSL_CTX_set_client_CA_list.
     *
     * @param file  A PEM format CAfile
     * @return A STACK_OF(X509_NAME) pointer
     */
    Pointer SSL_load_client_CA_file(String file);

    /**
     * SSL_CTX_set_client_CA_list() sets the list of CAs sent to the client when requesting a client certificate for ctx.
     *
     * @param ctx      An SSL Context
     * @param ca_list  A STACK_OF(X509_NAME) pointer
     */
    void SSL_CTX_set_client_CA_list(Pointer ctx, Pointer ca_list);

    /**
     * Sets the maximum depth for peer certificate chain verification.
     *
     * @param ctx    An SSL Context
     * @param depth  Maximum chain depth
     */
    void SSL_CTX_set_verify_depth(Pointer ctx, int depth);

    /**
     * Creates a new Network SSL Connection(or SSL Session). The Connection is decoupled from the underlying input/output
     * mechanism and works solely with BIOs.
     *
     * @param ctx  An SSL Context pointer
     * @return the new SSL object, or NULL on failure
     */
    Pointer SSL_new(Pointer ctx);

    /**
     * Also frees the BIOs attached with SSL_set_bio, so those BIOs must not be freed separately.
     */
    void SSL_free(Pointer ssl);

    /**
     * SSL_get1_peer_certificate() returns a pointer to the X509
     * certificate the peer presented.  The caller is responsible
     * for freeing the certificate.
     *
     * SSL_get_peer_certificate() can be used to retrieve the certificate, which was sent by
     * the peer. The retrieved certificate may be examined and will be counted in the reference
     * counter for the certificate. After the need of the certificate object the certificate
     * must be freed by the application.
     *
     * @param ssl  connection
     * @return the peer certificate, or NULL if none was presented
     */
    Pointer SSL_get1_peer_certificate(Pointer ssl);

    /**
     * Older name of SSL_get1_peer_certificate; both return a certificate that the caller must
     * release with X509_free.
     */
    Pointer SSL_get_peer_certificate(Pointer ssl);

    /**
     * Returns the code of an error that occurred when e.g. SSL_connect() has returned with a return value <= 0.
     * @param ssl  A ssl object
     * @param ret  A return value <= 0 that was returned by this ssl objects SSL_connect() function.
     * @return one of the SSL_ERROR_* codes
     */
    int SSL_get_error(Pointer ssl, int ret);

    /**
     * Retrieves the result of the verification of the X509 certificate presented by the peer, if any.
     */
    NativeLong SSL_get_verify_result(Pointer ssl);

    /**
     * Attaches the supplied rbio and wbio objects as read and write objects to the
     * connection object ssl. The connection takes ownership of the BIOs.
     *
     * @param ssl  connection
     * @param rbio BIO used for reading
     * @param wbio BIO used for writing
     */
    void SSL_set_bio(Pointer ssl, Pointer rbio, Pointer wbio);

    /**
     * try to read 'num' bytes from the SSL connection
     * @param ssl    connection
     * @param buf    result buffer
     * @param num    read at most so many bytes
     * @return The result is the number of bytes read (e.g. 0 for connection closed by peer). 0 if connection has been closed
     */
    int SSL_read(Pointer ssl, byte[] buf, int num);

    /**
     * try to write 'num' bytes to the SSL connection
     * @param ssl   connection
     * @param buf   buffer to write
     * @param num   number of bytes
     * @return    number of successful written bytes
     */
    int SSL_write(Pointer ssl, byte[] buf, int num);

    /**
     * manipulate connection
     */
    void SSL_set_connect_state(Pointer ssl);

    /**
     * Server role; must be called before the first SSL_do_handshake.
     */
    void SSL_set_accept_state(Pointer ssl);

    /**
     * negotiate with peer
     *
     * Performs the TLS/SSL handshake. On failure the reason can be found with SSL_get_error().
     *
     * @param ssl  connection
     * @return <=0 in case of failure or 1 in case of success
     */
    int SSL_do_handshake(Pointer ssl);

}
