package com.branonor.eap.openssl;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/** @brief
 * public interface for OpenSSL ssl library (libssl.so)
 */
public interface LibSSL extends Library {

    /** libssl.so initializer */
    LibSSL INSTANCE = (LibSSL) Native.load("ssl", LibSSL.class);

    /**
     * @brief file encodings
     */
    int X509_FILETYPE_PEM     =  1;
    /**
     * Value passed as the type argument of the SSL_CTX_use_*_file calls to load DER encoded files.
     */
    int X509_FILETYPE_ASN1    =  2;
    int X509_FILETYPE_DEFAULT =  3;
    
    /**
     * Verification mode for SSL_CTX_set_verify under which the peer certificate is not checked.
     */
    int SSL_VERIFY_NONE = 0;

    /**
     * Mode bit set through SSL_CTX_ctrl with SSL_CTRL_MODE; lets SSL_write report success after
     * writing only part of the buffer.
     */
    int SSL_MODE_ENABLE_PARTIAL_WRITE = 0x00000001;


    /*
     * Control options
     */
    int SSL_CTRL_MODE = 33;

    /**
     * Length in bytes of the client and server random values of a TLS handshake.
     */
    final int SSL3_RANDOM_SIZE = 32;

    /** connection state string of an established channel */
    final String TLS_ST_OK = "SSLOK ";
    

    /** @brief Default cipher list for the backward compatibility
     *
     *  1. All TLS/SSL ciphers.
     *  2. Except non-Authenticated encryption ciphers
     *  3. Except weak symmetric encryption (low strength ciphers, export ciphers, MD5)
     *  4. Sort by strength bits (bigger first)
     */
    final String DEFAULT_CIPHER_LIST = "ALL:!aNULL:!LOW:!EXP:!MD5:@STRENGTH";

    /**
     * Codes returned by OpenSSL's SSL_get_error; WANT_READ and WANT_WRITE mean the call must be
     * repeated once more data has gone through the BIOs.
     */
    public static final int
			SSL_ERROR_NONE			= 0,
			SSL_ERROR_SSL			= 1,
			SSL_ERROR_WANT_READ		= 2,
			SSL_ERROR_WANT_WRITE		= 3,
			SSL_ERROR_WANT_X509_LOOKUP	= 4,
			SSL_ERROR_SYSCALL		= 5; /* look at error stack/return value/errno */

    /** numeric form of the TLS_ST_OK connection state */
    final int TLS_ST_OK_NUM = 1;

    /**
     * Must run before any other libssl call; it also initialises libcrypto.
     */
    int OPENSSL_init_ssl(long opts, Pointer settings);

    /**
     * @brief returns pointer to structure which has version function required
     * to initialize the SSL connection
     */
    Pointer TLSv1_method();
    /**
     * Version-flexible methods that fix the role; TLS_method leaves the role to
     * SSL_set_connect_state or SSL_set_accept_state.
     */
    Pointer TLS_server_method();
    Pointer TLS_client_method();
    Pointer DTLSv1_method();

    /**
     * @brief returns pointer to structure which has version function required
     * to initialize the SSL connection
     */
    Pointer TLS_method();

    /**
     * Returns NULL until a session has been negotiated on the connection.
     */
    Pointer SSL_get_session(Pointer s);

    /**
     * Derives olen bytes of key material from the TLS master secret using label; use_context 0
     * ignores context and contextlen. Returns 1 on success.
     */
    int SSL_export_keying_material(Pointer s, byte[] out, int olen, byte[] label, int llen, Pointer context, int contextlen, int use_context);

    /**
     * Returns NULL on failure; the caller owns the result and must release it with SSL_CTX_free.
     */
    Pointer SSL_CTX_new(Pointer method);

    void SSL_CTX_free(Pointer ctx);

    /**
     * Returns 1 on success; type is one of the X509_FILETYPE_* values.
     */
    int  SSL_CTX_use_PrivateKey_file(Pointer ctx, String file, int type);

    int  SSL_CTX_use_certificate_file(Pointer ctx, String file, int type);

    /**
     * @brief Check consistency of private key and certificate
     *
     * @param ctx - data structure with configuration to check
     *
     * @return 1 OK
     *         0 for errors
     */
    int  SSL_CTX_check_private_key(Pointer ctx);

    /**
     * @brief Manipulate global SSL context state (e.g partial write enable,
     * releasing buffers, etc.)
     */
    int SSL_CTX_ctrl(Pointer ctx, int cmd, int state, Pointer cache_session);

    /**
     * @brief Set peer verification check mode and custom callback
     *
     * @param ctx      - SSL context information data structure
     * @param mode     - verification mode to set
     * @param callback -  NULL to verify the same way as OpenSSL,
     *                    nonNULL to call callback function
     */
    void SSL_CTX_set_verify(Pointer ctx, int mode, Pointer callback);

    /**
     * @brief Set priority list of the SSL cipher suites
     */
    int SSL_CTX_set_cipher_list(Pointer ctx, String /*const char* */ str);

    /**
     * @brief Constructor function for SSL connection object
     *
     * @param[in]  ctx - SSL context information object
     *
     * @return SSL connection object already bound to SSL context object ctx
     */
    Pointer SSL_new(Pointer ctx);

    /**
     * @brief Free SSL connection object
     *
     * @param[in] con - SSL connection object
     */
    void SSL_free(Pointer con);

    /**
     * @brief Bind SSL connection object to  SSL/BIO driver abstraction
     *
     * @param[in] con  - SSL connection object
     * @param[in] rbio - BIO driver abstraction the connection reads from
     * @param[in] wbio - BIO driver abstraction the connection writes to
     *
     * Note: connection shall be functional after successfull call of this function
     */
    void SSL_set_bio(Pointer con, Pointer rbio, Pointer wbio);

    /**
     *  @brief Performs read operation on BIO driver pipe
     *
     * @param[in]  con - SSL connection object
     * @param[out] buf - reading buffer
     * @param[in]  len - number of bytes to read
     *
     * @return Number of the actually read bytes or negotiation error <= 0
     */
    int SSL_read(Pointer /* SSL* */ con, byte[] /* void *  */ buf, int len);

    /**
     * @brief Performs write operation on BIO driver pipe
     *
     * @param[in] con - SSL connection object
     * @param[in] buf - writing buffer
     * @param[in] len - number of bytes to store
     *
     * @return Number of the actually written bytes or negotiation error <= 0
     */
    int SSL_write(Pointer /* SSL* */ con, byte[] /* void *  */ buf, int len);

    /**
     * Puts the connection in client role before the handshake starts.
     */
    void SSL_set_connect_state( Pointer /* SSL * */ con );

    /**
     * Puts the connection in server role before the handshake starts.
     */
    void SSL_set_accept_state( Pointer /* SSL * */ con );

    /**
     * Returns 1 when the handshake is done; on a memory BIO it usually returns <= 0 with
     * SSL_ERROR_WANT_READ until the peer's next flight is written in.
     */
    int SSL_do_handshake(Pointer /* SSL * */ con);
}
