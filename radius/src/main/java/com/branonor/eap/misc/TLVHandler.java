package com.branonor.eap.misc;

// Defines the interface for TLVHandler which submits and retrieves data encapsulated in TLVs

public interface TLVHandler extends RadiusEventCallback
{

	/**
	 * Lets the caller tell whether a TLV has been received yet.
	 */
	public boolean hasReceivedTLV();

}
