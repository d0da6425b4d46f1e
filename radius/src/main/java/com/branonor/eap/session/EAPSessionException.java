/*
 * Checked exception that carries only a message and no cause.
 */
package com.branonor.eap.session;

public class EAPSessionException extends Exception
{
	private static final long serialVersionUID = 1L;

	public EAPSessionException(String message)
	{
		super(message);
	}
}
