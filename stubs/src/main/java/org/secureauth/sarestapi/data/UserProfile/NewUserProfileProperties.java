// Stand-in for the IdP REST client library: the writable profile properties. The program sets them by reflection
// ("set" + capitalized name of the configured last2FAField); unset ones are left out of the JSON.
package org.secureauth.sarestapi.data.UserProfile;

public class NewUserProfileProperties {
    private String firstName;
    private String lastName;
    private String phone1;
    private String phone2;
    private String phone3;
    private String phone4;
    private String email1;
    private String email2;
    private String email3;
    private String email4;
    private String auxId1;
    private String auxId2;
    private String auxId3;
    private String auxId4;
    private String auxId5;
    private String auxId6;
    private String auxId7;
    private String auxId8;
    private String auxId9;
    private String auxId10;

    public void setFirstName(String v) { firstName = v; }
    public void setLastName(String v) { lastName = v; }
    public void setPhone1(String v) { phone1 = v; }
    public void setPhone2(String v) { phone2 = v; }
    public void setPhone3(String v) { phone3 = v; }
    public void setPhone4(String v) { phone4 = v; }
    public void setEmail1(String v) { email1 = v; }
    public void setEmail2(String v) { email2 = v; }
    public void setEmail3(String v) { email3 = v; }
    public void setEmail4(String v) { email4 = v; }
    public void setAuxId1(String v) { auxId1 = v; }
    public void setAuxId2(String v) { auxId2 = v; }
    public void setAuxId3(String v) { auxId3 = v; }
    public void setAuxId4(String v) { auxId4 = v; }
    public void setAuxId5(String v) { auxId5 = v; }
    public void setAuxId6(String v) { auxId6 = v; }
    public void setAuxId7(String v) { auxId7 = v; }
    public void setAuxId8(String v) { auxId8 = v; }
    public void setAuxId9(String v) { auxId9 = v; }
    public void setAuxId10(String v) { auxId10 = v; }
}
