package com.branonor.radius.core;

import inet.ipaddr.IPAddress;
import inet.ipaddr.IPAddressString;
import inet.ipaddr.IPAddressStringParameters;

import java.util.Objects;

/**
 * A single IPv4 address, such as the address of a proxy; ranges, prefixes and host names are
 * rejected.
 */
public class IPV4 {

	private static final IPAddressStringParameters IPV4_ADDRESS = new IPAddressStringParameters.Builder()
			.allowEmpty(false)
			.allowAll(false)
			.allowIPv6(false)
			.allowPrefix(false)
			.allowMask(false)
			.allowSingleSegment(false)
			.allow_inet_aton(false)
			.toParams();

	private String ip;

	public IPV4(String ip) throws IllegalArgumentException {
		if (ip == null) {
			throw new IllegalArgumentException("IP address can't be empty");
		}
		String trimmed = ip.trim();
		IPAddress address = new IPAddressString(trimmed, IPV4_ADDRESS).getAddress();
		if (address == null || !address.isIPv4() || address.isMultiple()) {
			throw new IllegalArgumentException(ip + " is not a valid IPv4 address");
		}
		this.ip = trimmed;
	}

	public String getIp() {
		return ip;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof IPV4 && Objects.equals(ip, ((IPV4) obj).ip);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(ip);
	}

	@Override
	public String toString() {
		return ip;
	}
}
