/*
 * JNA binding to libcrypto for library setup and in-memory BIOs. INSTANCE loads the native library
 * when the interface is initialised, so a missing library surfaces as an error on first access.
 */
package com.branonor.eap.openssl;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

public interface LibCrypto extends Library
{

	LibCrypto INSTANCE = (LibCrypto)Native.load("libcrypto", LibCrypto.class);

	int BIO_C_SET_BUF_MEM_EOF_RETURN = 130;
	int BIO_FLAGS_SHOULD_RETRY = 0x8;

	int OPENSSL_init_crypto(long opts, Pointer settings);

	Pointer BIO_new(Pointer BIO_METHOD);
	Pointer BIO_s_mem();
	int BIO_read(Pointer b, byte[] data, int dlen);
	int BIO_write(Pointer b, byte[] data, int dlen);
	NativeLong BIO_ctrl(Pointer bp, int cmd, NativeLong larg, Pointer parg);
}
