/*
 * JNA binding to libeay32 with the same memory BIO and X509 calls as LibCrypto, but set up through
 * OPENSSL_add_all_algorithms_conf instead of OPENSSL_init_crypto.
 */
package com.branonor.eap.openssl;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

public interface LibEayLib extends Library {

    LibEayLib INSTANCE = Native.load("libeay32", LibEayLib.class);

    /**
     * BIO_ctrl command code that sets what a read on an empty memory BIO returns.
     */
    int BIO_C_SET_BUF_MEM_EOF_RETURN = 130;
    int BIO_FLAGS_SHOULD_RETRY = 0x8;

    void OPENSSL_add_all_algorithms_conf();

    Pointer BIO_new(Pointer type);

    Pointer BIO_s_mem();

    int BIO_read(Pointer ptr, byte[] buf, int size);

    int BIO_write(Pointer ptr, byte[] buf, int size);

    NativeLong BIO_ctrl(Pointer ptr, int cmd, NativeLong larg, Pointer parg);

    int i2d_X509(Pointer x509, PointerByReference out);

    void X509_free(Pointer x509);

}
