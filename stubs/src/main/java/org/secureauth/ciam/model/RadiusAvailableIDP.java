// Stand-in for the CIAM client library: one identity provider offered by a select_idp challenge.
package org.secureauth.ciam.model;

public class RadiusAvailableIDP {
    private String id;
    private String name;

    public String getId() { return id; }
    public String getName() { return name; }
}
