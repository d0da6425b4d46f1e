// Stand-in for the IdP REST client library: a user's profile. Callers turn it into a Map through Gson,
// so the field names (userId, properties, groups) are part of the contract.
package org.secureauth.sarestapi.data.Response;

import java.util.List;
import java.util.Map;

public class UserProfileResponse {
    private String userId;
    private Map<String, Property> properties;
    private List<String> groups;

    public String getUserId() { return userId; }
    public Map<String, Property> getProperties() { return properties; }
    public List<String> getGroups() { return groups; }

    public static class Property {
        private String value;

        public String getValue() { return value; }
    }
}
