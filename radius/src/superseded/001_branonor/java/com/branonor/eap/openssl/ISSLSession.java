/*
 * Declares the TLS operations that run against an SSLEndpoint, and each takes the endpoint whose
 * native handles it uses. The operations build a context from key and certificate files and create
 * the connection object. They move bytes through the BIOs and the SSL layer, run the handshake
 * with a client flag, export keying material and shut down. Failures surface as IOException or,
 * during context setup, as the listed unchecked exceptions.
 */
package com.branonor.eap.openssl;

import com.sun.jna.Pointer;

import java.io.IOException;
import java.security.InvalidParameterException;

public interface ISSLSession
{
	void setState(final SSLEndpoint ep);
	Pointer getSession(final SSLEndpoint ep);
	int exportKeying(final SSLEndpoint ep, final byte[] label, final int labelLen, final byte[] context, final int contextLen, final int useContext);
	void initSSLContext(final SSLEndpoint ep, final SSLTypes version, final String key, final String cert, final SSLTypes x509Ver, final SSLTypes verify, final boolean allowPartial) throws IOException, NullPointerException, InvalidParameterException, SSLGeneralException;
	void initSSLObject( final SSLEndpoint ep, final boolean allowPartial, final SSLTypes verifyMode, final boolean irrelevant, boolean verify );
	int readFromBIO(SSLEndpoint ep, final byte[] buf, int len) throws IOException;
	void writeToBIO( SSLEndpoint ep, final byte[] packet, int len) throws IOException;
	void writeToSSL( final SSLEndpoint ep, final byte[] packet, int len ) throws IOException;
	int readFromSSL( final SSLEndpoint ep, final byte[] packet, int len) throws IOException;
	void doHandshake(final SSLEndpoint ep, final boolean client) throws IOException;
	void shutdown(final SSLEndpoint ep);
}
