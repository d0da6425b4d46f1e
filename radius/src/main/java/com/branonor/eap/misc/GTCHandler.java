/*
 * Callback for GTC exchanges that reports separately whether the check passed or failed.
 */
package com.branonor.eap.misc;

public interface GTCHandler extends RadiusEventCallback
{
	boolean isGTCCheckPassed();
	boolean isGTCCheckFailure();
}
