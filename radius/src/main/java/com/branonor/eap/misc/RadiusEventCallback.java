package com.branonor.eap.misc;

import com.branonor.eap.session.EAPSessionException;

// Defines the basic interface for EAP handlers

public interface RadiusEventCallback
{

	/**
	 * Handles one received payload of the given EAP type and returns the next step.
	 */
	public RadiusCallbackStatus process(byte[] data, byte type) throws EAPSessionException;

}
