package com.branonor.eap.misc;

/**
 * Call back interface for checking the status of client certificate validation.
 */
public interface CertAuthHandler extends RadiusEventCallback {
	/**
	 * Tests to see if the Client Certificate validation was passed. A failed client certificate validation is currently
	 * treated as a soft WARNING condition. Additionally users or categories can be required to use a client
	 * certificate, so this method can be used to make that determination.
	 * 
	 * @return boolean
	 */
	public boolean isCertCheckPassed();

	/**
	 * Tests to see if the client certificate check ended in a failure.
	 * 
	 * @return boolean true if the client certificate check failed
	 */
	public boolean isCertCheckFailure();

}
