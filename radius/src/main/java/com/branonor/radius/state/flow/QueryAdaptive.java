/*
 * Wraps an adaptive-auth status. Only the exact values "SkipTwoFactor" and "Authenticated" allow
 * skipping; null or any other value does not.
 */
package com.branonor.radius.state.flow;

public class QueryAdaptive {

	private String status;
	
	public QueryAdaptive(String status) {
		this.status = status;
	}

	public boolean isSkipTwoFactorsOrAuthenticated() {
		return "SkipTwoFactor".equals(status) || "Authenticated".equals(status);
	}
}
