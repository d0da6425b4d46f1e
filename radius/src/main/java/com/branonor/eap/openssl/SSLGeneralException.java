/*
 * Unchecked TLS failure whose package-private constructors let only this package create it.
 */
package com.branonor.eap.openssl;

public class SSLGeneralException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	SSLGeneralException(String msg)
	{
		super(msg);
	}
	
	SSLGeneralException()
	{
	}
}
