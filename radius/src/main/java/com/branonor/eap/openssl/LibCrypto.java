/*
 * JNA binding to the native crypto library, loaded once into INSTANCE when the interface
 * initialises, covering memory BIOs and DER encoding of X509 certificates.
 */
package com.branonor.eap.openssl;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

public interface LibCrypto extends Library {

    LibCrypto INSTANCE = Native.load("crypto", LibCrypto.class);

    int BIO_C_SET_BUF_MEM_EOF_RETURN = 130;
    int BIO_FLAGS_SHOULD_RETRY = 0x8;

    int OPENSSL_init_crypto(long opts, Pointer settings);

    Pointer BIO_new(Pointer type);

    Pointer BIO_s_mem();

    int BIO_read(Pointer ptr, byte[] buf, int size);

    int BIO_write(Pointer ptr, byte[] buf, int size);

    NativeLong BIO_ctrl(Pointer ptr, int cmd, NativeLong larg, Pointer parg);

    /**
     * When out refers to null, OpenSSL allocates the DER buffer itself and returns its length.
     */
    int i2d_X509(Pointer x509, PointerByReference out);

    void X509_free(Pointer x509);
}
