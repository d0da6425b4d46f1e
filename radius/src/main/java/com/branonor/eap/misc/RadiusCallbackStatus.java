/*
 * Outcome that RadiusEventCallback.process returns: success, failure, or send another challenge.
 */
package com.branonor.eap.misc;

public enum RadiusCallbackStatus
{
	STATUS_SUCCESS,
	STATUS_FAILURE,
	STATUS_SEND_NEXT_CHALLENGE
}
