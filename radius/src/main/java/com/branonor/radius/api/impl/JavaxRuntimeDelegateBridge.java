/*
 * Installs a javax.ws.rs RuntimeDelegate in which the URI, response, variant-list and link
 * builders and endpoint creation all throw UnsupportedOperationException pointing to jakarta
 * equivalents, while header delegate lookup returns null.
 */
package com.branonor.radius.api.impl;

import javax.ws.rs.core.Application;
import javax.ws.rs.core.Link;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.Variant;
import javax.ws.rs.ext.RuntimeDelegate;

public class JavaxRuntimeDelegateBridge extends RuntimeDelegate {

    /*
     This class gets registered in the static block below as the RuntimeDelegate instance.
     Calling the empty install() function initializes the class and so runs the registration.
     */
	static {
        // Once set, RuntimeDelegate.getInstance() returns this object, so javax helpers such as
        // Response.ok() reach the throwing builders below.
        RuntimeDelegate.setInstance(new JavaxRuntimeDelegateBridge());
    }
	
    /**
     * Repeated calls have no further effect, because the JVM runs a class's static initializer
     * only once per class loader.
     */
    public static void install() {
    }
    

	@Override
	public UriBuilder createUriBuilder() {
		throw new UnsupportedOperationException("javax UriBuilder not available; use jakarta equivalent");
	}

	@Override
	public Response.ResponseBuilder createResponseBuilder() {
		throw new UnsupportedOperationException("javax ResponseBuilder not available; use jakarta equivalent");
	}

	@Override
	public Variant.VariantListBuilder createVariantListBuilder() {
		throw new UnsupportedOperationException("javax VariantListBuilder not available; use jakarta equivalent");
	}

	@Override
	public <T> T createEndpoint(Application application, Class<T> endpointType) {
		throw new UnsupportedOperationException("javax endpoints not available; use jakarta equivalent");
	}

	@Override
	public <T> HeaderDelegate<T> createHeaderDelegate(Class<T> type) {
		// Returns null for every type instead of throwing, so a caller asking for a header
		// delegate gets no delegate rather than an exception.
		return null;
	}

	@Override
	public Link.Builder createLinkBuilder() {
		throw new UnsupportedOperationException("javax LinkBuilder not available; use jakarta equivalent");
	}

}
