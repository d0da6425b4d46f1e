package com.branonor.radius.core;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * The source address range of a RADIUS client: a single address, a subnet such as 10.0.0.0/8, a
 * range such as 10.0.0.1-20 or the wildcard "*", as understood by IPAddressString.
 */
public class RangeIPV4 {

	private String ip;

	public RangeIPV4(String ip) throws IllegalArgumentException {
		if (ip == null || ip.trim().isEmpty()) {
			throw new IllegalArgumentException("IP range can't be empty");
		}
		// Not validated here: the admin UI checks the posted IP itself and answers with a message
		this.ip = ip.trim();
	}

	public String getIp() {
		return ip;
	}

	/**
	 * Equal when the text is the same, ignoring case; equal ranges written differently, such as
	 * "*" and "0.0.0.0/0", are not equal.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof RangeIPV4 && StringUtils.equalsIgnoreCase(ip, ((RangeIPV4) obj).ip);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(StringUtils.lowerCase(ip));
	}

	@Override
	public String toString() {
		return ip;
	}
}
