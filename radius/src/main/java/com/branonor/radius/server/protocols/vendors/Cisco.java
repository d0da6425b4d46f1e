/*
 * Recognises Cisco requests during vendor resolution and fixes how their proxied replies are
 * handled. It wins a challenge only when some vendor-specific attribute carries child vendor id 9,
 * otherwise it passes the current candidate through. Once chosen, it always returns a new
 * synchronous proxy-forward handler and ignores both arguments.
 */
package com.branonor.radius.server.protocols.vendors;

import com.branonor.radius.core.RadiusResponseHandler;
import com.branonor.radius.core.SyncProxyForwardResponseHandler;
import com.branonor.radius.state.flow.AuthenticationFlow;

import java.util.List;

import org.tinyradius.attribute.VendorSpecificAttribute;

public class Cisco extends Vendor {

    private static final int CISCO_VENDOR_ID = 9;

    @Override
    public Vendor challengeWith(Vendor another, List<VendorSpecificAttribute> attributes) {
        return isCisco(attributes) ? this : another;
    }

    @Override
    public RadiusResponseHandler obtainProxyResponseHandlerOrDefault(RadiusResponseHandler radiusResponseHandler, AuthenticationFlow authenticationFlow) {
        return new SyncProxyForwardResponseHandler();
    }

    @Override
    public String printName() {
        return "Cisco";
    }

    private boolean isCisco(List<VendorSpecificAttribute> attributes) {
        VendorSpecificAttribute vendorSpecificAttribute
                = findFirstVendorSpecificAttributeOrElse(attributes, CISCO_VENDOR_ID, new VendorSpecificAttribute());
        return vendorSpecificAttribute.getChildVendorId() == CISCO_VENDOR_ID;
    }

}
