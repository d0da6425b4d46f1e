/*
 * Base for the vendor strategies that VendorResolver chains. Each subclass decides from
 * vendor-specific attributes whether it replaces the candidate given to challengeWith, and
 * supplies the proxy response handler and name used once it is chosen.
 */
package com.branonor.radius.server.protocols.vendors;

import com.branonor.radius.core.RadiusResponseHandler;
import com.branonor.radius.state.flow.AuthenticationFlow;

import java.util.List;

import org.tinyradius.attribute.VendorSpecificAttribute;

public abstract class Vendor {

    public abstract Vendor challengeWith(Vendor another, List<VendorSpecificAttribute> attributes);

    /**
     * Returns the first attribute in list order whose child vendor id equals vendorId, or
     * defaultValue when none match or the list is empty.
     */
    protected final VendorSpecificAttribute findFirstVendorSpecificAttributeOrElse(List<VendorSpecificAttribute> attributes,
            int vendorId, VendorSpecificAttribute defaultValue) {

        return attributes.stream()
                .filter(attribute -> attribute.getChildVendorId() == vendorId)
                .findFirst()
                .orElse(defaultValue);
    }

    public abstract RadiusResponseHandler obtainProxyResponseHandlerOrDefault(RadiusResponseHandler radiusResponseHandler, AuthenticationFlow authenticationFlow);

    public abstract String printName();
}
