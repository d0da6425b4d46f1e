// Stand-in for the IdP REST client library: the body of a user-profile update.
package org.secureauth.sarestapi.data.UserProfile;

public class NewUserProfile {
    private String userId;
    private NewUserProfileProperties properties;

    public void setUserId(String userId) { this.userId = userId; }
    public void setProperties(NewUserProfileProperties properties) { this.properties = properties; }
}
