/*
 * Multi-value map whose lookups lower-case the String key, so an entry matches only if it was
 * stored under a lower-case key.
 */
package com.branonor.radius.core;

import java.util.List;

import org.springframework.util.LinkedMultiValueMap;

public class LowKeyMultiValueMap<T> extends LinkedMultiValueMap<String, T> {

	private static final long serialVersionUID = 1L;

	@Override
	public List<T> get(Object key) {
		if(key == null)
			return null;
		return super.get(((String)key).toLowerCase());
	}
}
