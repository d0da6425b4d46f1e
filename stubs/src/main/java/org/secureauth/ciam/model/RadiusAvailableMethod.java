// Stand-in for the CIAM client library: one authentication method offered by a select_method challenge.
package org.secureauth.ciam.model;

public class RadiusAvailableMethod {
    private String id;
    private String type;
    private String label;

    public String getId() { return id; }
    public String getType() { return type; }
    public String getLabel() { return label; }
}
