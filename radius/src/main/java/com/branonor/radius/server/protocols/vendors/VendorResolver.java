/*
 * Decides a request's vendor from its vendor-specific attributes, using the supported vendors
 * given at construction.
 */
package com.branonor.radius.server.protocols.vendors;

import java.util.List;

import org.tinyradius.attribute.VendorSpecificAttribute;

public class VendorResolver {

    private List<Vendor> supportedVendors;

    public VendorResolver(List<Vendor> supportedVendors) {
        this.supportedVendors = supportedVendors;
    }

    /**
     * Example: with [Cisco] and an attribute of child vendor id 9,
     * Cisco.challengeWith(UnknownVendor) yields Cisco; an empty list yields UnknownVendor.
     */
    public Vendor resolve(List<VendorSpecificAttribute> attributes) {

        // Starting from UnknownVendor, each supported vendor challenges the current candidate
        return supportedVendors.stream()
                .reduce(new UnknownVendor(),
                        (Vendor vendor1, Vendor vendor2) -> vendor2.challengeWith(vendor1, attributes));
    }

}
