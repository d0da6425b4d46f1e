/*
 * JNA binding to ssleay32 that covers library setup, method selectors, context configuration,
 * connection I/O and handshake state queries. It also reads the client random, the server random
 * and the session master key. INSTANCE loads the library when the interface is first initialised.
 */
package com.branonor.eap.openssl;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

public interface LibSSLeay extends Library
{
	int X509_FILETYPE_PEM = 1;
	int X509_FILETYPE_ASN1 = 2;
	int X509_FILETYPE_DEFAULT = 3;

	int SSL_VERIFY_NONE = 0;
	int SSL_MODE_ENABLE_PARTIAL_WRITE = 1;
	int SSL_CTRL_MODE = 33;
	int SSL3_RANDOM_SIZE = 32;

	String TLS_ST_OK = "SSLOK ";
	String DEFAULT_CIPHER_LIST = "ALL:!aNULL:!LOW:!EXP:!MD5:@STRENGTH";
	int SSL_ERROR_NONE = 0;
	int SSL_ERROR_SSL = 1;
	int SSL_ERROR_WANT_READ = 2;
	int SSL_ERROR_WANT_WRITE = 3;
	int SSL_ERROR_WANT_X509_LOOKUP = 4;
	int SSL_ERROR_SYSCALL = 5;
	int TLS_ST_OK_NUM = 3;

	LibSSLeay INSTANCE = (LibSSLeay)Native.load("ssleay32", LibSSLeay.class);

	/**
	 * SSL_library_init must run before any other call here, and SSL_load_error_strings makes error
	 * messages readable.
	 */
	void SSL_library_init();
	void SSL_load_error_strings();

	Pointer TLSv1_method();
	Pointer TLSv1_server_method();
	Pointer TLSv1_client_method();
	Pointer DTLSv1_method();
	Pointer SSLv23_method();


	/**
	 * Each copies up to outlen bytes into out and returns the count. SSL3_RANDOM_SIZE gives the
	 * length of each random value.
	 */
	int SSL_get_client_random(Pointer s, byte[] out, int outlen);
	int SSL_get_server_random(Pointer s, byte[] out, int outlen);
	int SSL_SESSION_get_master_key(Pointer s, byte[] out, int outlen);

	Pointer SSL_get_session(Pointer s);
	int SSL_export_keying_material(Pointer s, byte[] out, int olen, byte[] label, int llen, Pointer context, int contextlen, int use_context);

	Pointer SSL_CTX_new(Pointer meth);
	void SSL_CTX_free(Pointer ctx);

	int SSL_CTX_use_PrivateKey_file(Pointer ctx, String file, int type);
	int SSL_CTX_use_certificate_file(Pointer ctx, String file, int type);
	int SSL_CTX_check_private_key(Pointer ctx);
	int SSL_CTX_ctrl(Pointer ctx, int cmd, int larg, Pointer parg);
	void SSL_CTX_set_verify(Pointer ctx, int mode, Pointer verify_callback);
	int SSL_CTX_set_cipher_list(Pointer ctx, String str);


	Pointer SSL_new(Pointer ctx);
	void SSL_free(Pointer ctx);
	void SSL_set_bio(Pointer s, Pointer rbio, Pointer wbio);
	int SSL_read(Pointer s, byte[] buf, int num);
	int SSL_write(Pointer s, byte[] buf, int num);
	void SSL_set_connect_state(Pointer s);
	void SSL_set_accept_state(Pointer s);
	/**
	 * Text and numeric forms of the connection's current handshake state.
	 */
	String SSL_state_string(Pointer s);
	int SSL_state(Pointer ssl);

	int SSL_do_handshake(Pointer s);
	int SSL_in_before(Pointer s);
	int SSL_is_server(Pointer s);

	/**
	 * Maps the return value of a failed SSL_read, SSL_write or SSL_do_handshake on s to one of the
	 * SSL_ERROR codes above.
	 */
	int SSL_get_error(Pointer s, int ret_code);
}
