package com.branonor.radius.core;

import inet.ipaddr.IPAddressString;
import inet.ipaddr.IPAddressStringParameters;

public final class IpConverterHelper {

	/**
	 * Plain IPv4 or IPv6 addresses only: no prefixes, masks, ranges, wildcards or single-number
	 * forms such as "3232235777".
	 */
	private static final IPAddressStringParameters SINGLE_ADDRESS = new IPAddressStringParameters.Builder()
			.allowEmpty(false)
			.allowAll(false)
			.allowPrefix(false)
			.allowMask(false)
			.allowSingleSegment(false)
			.allow_inet_aton(false)
			.toParams();

	private IpConverterHelper() {
	}

	public static boolean isIPformat(String value) {
		if (value == null) {
			return false;
		}
		IPAddressString address = new IPAddressString(value.trim(), SINGLE_ADDRESS);
		return address.isValid() && address.getAddress() != null && !address.getAddress().isMultiple();
	}

	/**
	 * Active Directory keeps an IPv4 address such as msRADIUSFramedIPAddress as a signed 32-bit
	 * number, so -1062731519 is 192.168.1.1. Only the low 32 bits are used, which also accepts the
	 * unsigned form 3232235777.
	 */
	public static String formatDecimalADStyleToIP(long value) {
		int address = (int) value;
		return ((address >>> 24) & 0xFF) + "." + ((address >>> 16) & 0xFF) + "."
				+ ((address >>> 8) & 0xFF) + "." + (address & 0xFF);
	}
}
