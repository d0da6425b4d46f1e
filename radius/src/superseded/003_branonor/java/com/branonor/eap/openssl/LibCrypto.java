package com.branonor.eap.openssl;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

/** @brief
 * public interface for OpenSSL crypto library (libcrypto.so)
 */
public interface LibCrypto extends Library {

    /** libcrypto.so initializer */
    LibCrypto INSTANCE = (LibCrypto) Native.load("crypto", LibCrypto.class);

    int OPENSSL_init_crypto(long opts, Pointer settings);

    /**
     * @brief allocates memory for BIO with one of types (BIO_F_*)
     */
    Pointer BIO_new(Pointer type);

    /**
     * @brief returns pointer to memory BIO type object
     */
    Pointer BIO_s_mem();

    int BIO_read(Pointer b, byte[] buf, int len);

    int BIO_write(Pointer b, byte[] buf, int len);

    /**
     * @brief manipulate I/O buffer
     */
    NativeLong BIO_ctrl(Pointer bp, int cmd, NativeLong larg, Pointer parg);

    /**
     * retry (return code <= 0(I/O) operation must be retried
     */
	final int BIO_C_SET_BUF_MEM_EOF_RETURN = 130;
    /**
     * Bit in a BIO's flags meaning a failed read or write should be tried again later; a memory
     * BIO sets it when empty unless its EOF return is changed with BIO_C_SET_BUF_MEM_EOF_RETURN.
     */
    final int BIO_FLAGS_SHOULD_RETRY       =   8;
    
}
