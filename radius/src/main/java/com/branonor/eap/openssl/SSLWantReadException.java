package com.branonor.eap.openssl;

import java.io.IOException;

/**
 * SSL_get_error returned SSL_ERROR_WANT_READ (2): the handshake needs more data, it did not fail.
 */
public class SSLWantReadException extends IOException
{
	private static final long serialVersionUID = 1L;

	public SSLWantReadException()
	{
	}
}
