package com.branonor.radius.core;

import inet.ipaddr.IPAddressString;

import java.util.Objects;

/**
 * A single IPv4 address, such as the address of a proxy; ranges, prefixes and host names are
 * rejected.
 */
public class IPV4 {

	private String ip;

	public IPV4(String ip) throws IllegalArgumentException {
		if (ip == null) {
			throw new IllegalArgumentException("IP address can't be empty");
		}
		String trimmed = ip.trim();
		if (!IpConverterHelper.isIPformat(trimmed) || !new IPAddressString(trimmed).isIPv4()) {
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
