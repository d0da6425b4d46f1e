package com.branonor.radius.core;

import com.branonor.radius.server.SAAccessRequest;

import org.tinyradius.packet.AccessRequest;

/**
 * Builds the lookup key that lets {@code getOrCreateSession} and {@code lookupSessionMapping} distinguish concurrent
 * 802.1X supplicants that authenticate with an identical username. 
 *
 * <p>Anonymous wired supplicants of the same switch
 * (eg: "anonymous"/"anonymous") all reach RADIUS Server under that identical User-Name while typically binding distinct
 * NAS ports. Without the NAS port in the key they would converge on the same session and overwrite each other's EAP state.</p>
 *
 * <p>The key is composed from the EAP-family requests only, leaving the other
 * flows on the original (client address, username) key. This class is stateless and has no dependency on
 * the {@link RadiusSession} lifecycle; it only reads request attributes by name.
 * {@code NAS-Port-Id} is preferred over {@code NAS-Port} when it carries a non-empty value.</p>
 */
public final class SupplicantKey {

	private static final String CALLING_STATION_ID = "Calling-Station-Id";
	private static final String NAS_PORT_ID = "NAS-Port-Id";
	private static final String NAS_PORT = "NAS-Port";

	/**
	 * Attributes that characterize the supplicant, each a {@link AccessRequest#getAttributeValue(String)}
	 * name. Listed individually only to render the rejection message in {@link #describe};
	 * {@link #of(AccessRequest)} composes {@link #CALLING_STATION_ID} and the Port as noted in the class javadoc.
	 */
	private static final String[] SUPPLICANT_ATTRIBUTES = {
		CALLING_STATION_ID,
		NAS_PORT_ID,
		NAS_PORT
	};

	private SupplicantKey() {
		// static utility
	}

	/**
	 * Compose the supplicant portion of the lookup key for {@code request}.
	 *
	 * <p>Non-EAP-family requests return the empty string, which keeps the legacy key shape.</p>
	 *
	 * @param request the access request
	 * @return "/" separated attribute values, or empty when the request is not eap family
	 */
	public static String of(AccessRequest request) {

		if (!isEapFamily(request)) {
			return "";
		}

		StringBuilder sb = new StringBuilder();
		for (String name : keyAttributes(request)) {
			String value = attributeValue(request, name);
			// Empty values are skipped without a separator, so a missing attribute shortens the
			// key instead of leaving an empty slot.
			if (value != null && value.isEmpty() == false) {
				// Trimmed and upper-cased so that case or padding differences between requests map
				// to the same key, for example " aa-bb " becomes "/AA-BB".
				sb.append("/").append(value.trim().toUpperCase());
			}
		}

		return sb.toString();
	}

	/**
	 * Prefer {@code NAS-Port-Id} over {@code NAS-Port} only when {@code NAS-Port-Id} carries a non-empty value;
	 * when it is absent or empty, fall back to {@code NAS-Port}.
	 */
	private static String[] keyAttributes(AccessRequest request) {

		String nasPortId = attributeValue(request, NAS_PORT_ID);
		// An empty NAS-Port-Id counts as absent, so NAS-Port is used instead.
		boolean hasNasPortId = nasPortId != null && nasPortId.isEmpty() == false;

		return new String[] {
			CALLING_STATION_ID,
			hasNasPortId ? NAS_PORT_ID : NAS_PORT
		};
	}

	/**
	 * Render the supplicant attributes seen on {@code request} for the rejection log line.
	 * Missing attributes are rendered as {@code absent} so the operator can tell why the request
	 * was rejected.
	 *
	 * @param request the access request that failed key derivation
	 * @return a single-line diagnostic of the supplicant attributes
	 */
	public static String describe(AccessRequest request) {

		StringBuilder sb = new StringBuilder();
		for (String name : SUPPLICANT_ATTRIBUTES) {
			String value = attributeValue(request, name);
			sb.append(sb.length() == 0 ? "" : ", ").append(name).append("=")
				.append(value == null || value.isEmpty() ? "absent" : value);
		}

		return sb.toString();
	}

	private static boolean isEapFamily(AccessRequest request) {

		// Plain AccessRequests are never treated as EAP, which keeps the shorter key.
		if (request instanceof SAAccessRequest == false) {
			return false;
		}

		// the SAAccessRequest lookups are defensive; treat any exception as "not eap family"
		// and fall back to the legacy key
		try {
			return ((SAAccessRequest) request).isAuthEAPFamily();
		} catch (RuntimeException e) {
			return false;
		}
	}

	private static String attributeValue(AccessRequest request, String name) {

		try {
			return request.getAttributeValue(name);
		} catch (RuntimeException e) {
			return null;
		}
	}
}
