/*
 * JNA binding to libeay32 with the same memory-BIO functions and constants as LibCrypto, set up
 * through OPENSSL_add_all_algorithms_conf. INSTANCE loads the library on interface initialisation.
 */
package com.branonor.eap.openssl;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

public interface LibEayLib extends Library
{

	LibEayLib INSTANCE = (LibEayLib)Native.load("libeay32", LibEayLib.class);

	int BIO_C_SET_BUF_MEM_EOF_RETURN = 130;
	int BIO_FLAGS_SHOULD_RETRY = 0x8;

	void OPENSSL_add_all_algorithms_conf();

	Pointer BIO_new(Pointer BIO_METHOD);
	Pointer BIO_s_mem();
	int BIO_read(Pointer b, byte[] data, int dlen);
	int BIO_write(Pointer b, byte[] data, int dlen);
	NativeLong BIO_ctrl(Pointer bp, int cmd, NativeLong larg, Pointer parg);
}
