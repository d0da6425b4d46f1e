/*
 * Bundles the native handles one TLS connection uses: context, input and output BIOs, and the SSL
 * object.
 */
package com.branonor.eap.openssl;

import com.sun.jna.Pointer;

public class SSLEndpoint
{
	public Pointer context; // SSL_CTX
	public Pointer inBIO;
	public Pointer outBIO;
	public Pointer ssl; // SSL
}
