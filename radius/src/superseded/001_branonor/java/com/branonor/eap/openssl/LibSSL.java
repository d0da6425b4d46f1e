/*
 * JNA binding to libssl that covers library setup, method selectors, context configuration and the
 * SSL connection calls, each mapped by name to the native symbol. Pointer arguments are opaque
 * native handles, and INSTANCE loads the library when the interface is first initialised.
 */
package com.branonor.eap.openssl;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

public interface LibSSL extends Library
{
	LibSSL INSTANCE = (LibSSL)Native.load("libssl", LibSSL.class);

	int X509_FILETYPE_PEM = 1;
	int X509_FILETYPE_ASN1 = 2;
	int X509_FILETYPE_DEFAULT = 3;

	int SSL_VERIFY_NONE = 0;
	int SSL_MODE_ENABLE_PARTIAL_WRITE = 1;
	int SSL_CTRL_MODE = 33;
	int SSL3_RANDOM_SIZE = 32;

	String TLS_ST_OK = "SSLOK ";
	String DEFAULT_CIPHER_LIST = "ALL:!aNULL:!LOW:!EXP:!MD5:@STRENGTH";
	/**
	 * These codes classify failed reads, writes and handshakes. WANT_READ and WANT_WRITE mean the
	 * call should be retried once more data has moved through the BIOs.
	 */
	int SSL_ERROR_NONE = 0;
	int SSL_ERROR_SSL = 1;
	int SSL_ERROR_WANT_READ = 2;
	int SSL_ERROR_WANT_WRITE = 3;
	int SSL_ERROR_WANT_X509_LOOKUP = 4;
	int SSL_ERROR_SYSCALL = 5;
	int TLS_ST_OK_NUM = 1;

	int OPENSSL_init_ssl(long opts, Pointer settings);

	Pointer TLSv1_method();
	Pointer TLS_server_method();
	Pointer TLS_client_method();
	Pointer DTLSv1_method();
	Pointer TLS_method();

	Pointer SSL_get_session(Pointer s);
	int SSL_export_keying_material(Pointer s, byte[] out, int olen, byte[] label, int llen, Pointer context, int contextlen, int use_context);

	Pointer SSL_CTX_new(Pointer meth);
	void SSL_CTX_free(Pointer ctx);

	int SSL_CTX_use_PrivateKey_file(Pointer ctx, String file, int type);
	int SSL_CTX_use_certificate_file(Pointer ctx, String file, int type);
	int SSL_CTX_check_private_key(Pointer ctx);
	/**
	 * Generic control call; passing SSL_CTRL_MODE with SSL_MODE_ENABLE_PARTIAL_WRITE sets that
	 * mode flag on the context.
	 */
	int SSL_CTX_ctrl(Pointer ctx, int cmd, int larg, Pointer parg);
	void SSL_CTX_set_verify(Pointer ctx, int mode, Pointer verify_callback);
	int SSL_CTX_set_cipher_list(Pointer ctx, String str);


	Pointer SSL_new(Pointer ctx);
	void SSL_free(Pointer ctx);
	/**
	 * The SSL object takes ownership of both BIOs, so SSL_free also frees them.
	 */
	void SSL_set_bio(Pointer s, Pointer rbio, Pointer wbio);
	int SSL_read(Pointer s, byte[] buf, int num);
	int SSL_write(Pointer s, byte[] buf, int num);
	void SSL_set_connect_state(Pointer s);
	void SSL_set_accept_state(Pointer s);
	int SSL_do_handshake(Pointer s);
}
