/*
 * Fallback vendor that resolution starts from. Its challenge always returns itself and discards
 * whatever candidate it is given. For proxying it ignores the given handler and asks the
 * authentication flow for its unknown-vendor handler.
 */
package com.branonor.radius.server.protocols.vendors;

import com.branonor.radius.core.RadiusResponseHandler;
import com.branonor.radius.state.flow.AuthenticationFlow;

import java.util.List;

import org.tinyradius.attribute.VendorSpecificAttribute;

public class UnknownVendor extends Vendor {

    @Override
    public Vendor challengeWith(Vendor another, List<VendorSpecificAttribute> attributes) {
        return this;
    }

    @Override
    public RadiusResponseHandler obtainProxyResponseHandlerOrDefault(RadiusResponseHandler radiusResponseHandler, AuthenticationFlow authenticationFlow) {
        return authenticationFlow.obtainProxyResponseHandlerForUnknownVendor();
    }

    @Override
    public String printName() {
        return "Unknown";
    }

}
