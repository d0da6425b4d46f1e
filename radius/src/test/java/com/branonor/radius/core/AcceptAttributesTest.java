package com.branonor.radius.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.branonor.radius.RadiusHarness;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.tinyradius.attribute.IntegerAttribute;
import org.tinyradius.attribute.IpAttribute;
import org.tinyradius.attribute.RadiusAttribute;
import org.tinyradius.attribute.StringAttribute;
import org.tinyradius.attribute.VendorSpecificAttribute;
import org.tinyradius.packet.AccessRequest;
import org.tinyradius.packet.RadiusPacket;

/**
 * The Access-Accept carries the matched client's accept attributes, filled from the user's IdP profile and groups.
 */
class AcceptAttributesTest {

    @BeforeAll
    static void start() throws Exception {
        RadiusHarness.startStandIn();
        RadiusHarness.start();
        // Every client in this class points at this realm, directly or through nas's endpoint id.
        int realm = RadiusHarness.addStandInRealm().getId();
        RadiusHarness.addClient("nas", AuthFlow.PASSWORD, realm);
        // nas has no identifier attribute, so it is the client used when no other client's
        // identifier matches.
        RadiusHarness.updateClient("nas", client -> {
            client.getAcceptStandardAttributes().add(standard("Filter-Id", "email1"));
            // Class is filled from "groups", giving one attribute per group, in order: two for
            // alice, one for bob.
            client.getAcceptStandardAttributes().add(standard("Class", "groups"));
            client.getAcceptCustomAttributes().add(vendor(false, "lastName"));
            // For a static attribute the idpFieldName holds the literal value that is sent.
            client.getAcceptCustomStaticAttributes().add(vendor(true, "shell:priv-lvl=15"));
        });
        RadiusHarness.addClient("vpn", AuthFlow.PASSWORD, realm);
        RadiusHarness.updateClient("vpn", client -> {
            // vpn is chosen only when the request's NAS-Identifier equals "vpn-gw".
            client.addIdentifierAttribute(new AcceptIdentifierAttribute("NAS-Identifier", "vpn-gw"));
            client.getAcceptStandardAttributes().add(standard("Filter-Id", "firstName"));
        });
    }

    /**
     * Maps a RADIUS attribute name to an IdP profile field. The value type is left unset, and the
     * last assertion shows it being derived from the name.
     */
    private static AcceptStandardAttribute standard(String name, String idpField) {
        AcceptStandardAttribute attribute = new AcceptStandardAttribute();
        attribute.setRadiusAttributeName(name);
        attribute.setIdpFieldName(idpField);
        return attribute;
    }

    /** Cisco (vendor 9) attribute 1, from a profile field or a static value. */
    private static AcceptVendorAttribute vendor(boolean staticValue, String fieldOrValue) {
        // The constructor flag marks the value as static. The vendor id is given as a string and
        // the sub-attribute id as a number.
        AcceptVendorAttribute attribute = new AcceptVendorAttribute(staticValue);
        attribute.setRadiusVendorId("9");
        attribute.setRadiusAttributeId(1);
        attribute.setIdpFieldName(fieldOrValue);
        return attribute;
    }

    /**
     * Returns the text of every attribute of the given type, in packet order. The list is empty if
     * there are none.
     */
    private static List<String> values(RadiusPacket packet, int type) {
        List<String> values = new ArrayList<>();
        for (Object attribute : packet.getAttributes(type)) {
            values.add(((RadiusAttribute) attribute).getAttributeValue());
        }
        return values;
    }

    /**
     * Decodes the raw data of every sub-attribute, in every Vendor-Specific attribute, as UTF-8
     * without checking the vendor id. Profile values therefore come before static ones, as added
     * in setup.
     */
    private static List<String> ciscoValues(RadiusPacket packet) {
        List<String> values = new ArrayList<>();
        for (Object vsa : packet.getAttributes(26)) {
            for (Object sub : ((VendorSpecificAttribute) vsa).getSubAttributes()) {
                values.add(new String(((RadiusAttribute) sub).getAttributeData(), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    @Test
    void acceptCarriesProfileGroupVendorAndStaticAttributes() throws Exception {
        RadiusPacket alice = RadiusHarness.pap("alice", "Alice-pass1", null);
        assertEquals(RadiusPacket.ACCESS_ACCEPT, alice.getPacketType());
        // Filter-Id (11) comes from alice's email1 field.
        assertEquals(List.of("alice@example.test"), values(alice, 11));
        assertEquals(List.of("VPN Users", "Staff"), values(alice, 25));
        // Her lastName comes first, then the static privilege value.
        assertEquals(List.of("Archer", "shell:priv-lvl=15"), ciscoValues(alice));

        RadiusPacket bob = RadiusHarness.pap("bob", "Bob-pass1", null);
        assertEquals(List.of("Staff"), values(bob, 25));
        assertEquals(List.of("Baker", "shell:priv-lvl=15"), ciscoValues(bob));
        // With the wrong password the reply is a reject, so the mapped attributes belong only to a
        // successful login.
        assertEquals(RadiusPacket.ACCESS_REJECT, RadiusHarness.pap("bob", "Alice-pass1", null).getPacketType());
    }

    @Test
    void identifierAttributesPickTheClientWhoseAttributesAreSent() throws Exception {
        AccessRequest request = new AccessRequest("alice", "Alice-pass1");
        request.addAttribute("NAS-Identifier", "vpn-gw");
        RadiusPacket viaVpn = RadiusHarness.send(request);
        assertEquals(RadiusPacket.ACCESS_ACCEPT, viaVpn.getPacketType());
        // vpn's Filter-Id comes from firstName, and vpn maps no Class, so type 25 is empty.
        assertEquals(List.of("Alice"), values(viaVpn, 11));
        assertTrue(values(viaVpn, 25).isEmpty());

        request = new AccessRequest("alice", "Alice-pass1");
        // A NAS-Identifier that matches no client falls back to nas, whose Filter-Id is the email
        // address.
        request.addAttribute("NAS-Identifier", "other");
        assertEquals(List.of("alice@example.test"), values(RadiusHarness.send(request), 11));
    }

    @Test
    void aLookupBeforeAnyRequestPassesOverClientsWithIdentifiers() {
        // After a reload, with no request to compare identifiers against, a lookup by address
        // alone returns nas and not vpn.
        RadiusClientManager.reload();
        assertEquals("nas", RadiusClientManager.getInstance().getClient("127.0.0.1").getName());
    }

    @Test
    void anAttributeThatCannotBeSentTurnsTheAcceptIntoAReject() throws Exception {
        // The empty update is used only for the client it returns, so "broken" uses nas's realm.
        RadiusHarness.addClient("broken", AuthFlow.PASSWORD, RadiusHarness.updateClient("nas", client -> { }).getEndpointId());
        RadiusHarness.updateClient("broken", client -> {
            client.addIdentifierAttribute(new AcceptIdentifierAttribute("NAS-Identifier", "broken-gw"));
            // The name is not a known RADIUS attribute. This is what makes the accept impossible
            // to build.
            client.getAcceptStandardAttributes().add(standard("No-Such-Attribute", "email1"));
        });
        AccessRequest request = new AccessRequest("alice", "Alice-pass1");
        request.addAttribute("NAS-Identifier", "broken-gw");
        RadiusPacket response = RadiusHarness.send(request);
        assertEquals(RadiusPacket.ACCESS_REJECT, response.getPacketType());
        assertEquals("Attribute : 'No-Such-Attribute' is not supported", RadiusHarness.replyMessage(response));
    }

    @Test
    void valuesAreConvertedToTheAttributeType() {
        AcceptVendorAttribute attribute = new AcceptVendorAttribute();
        attribute.setValueType("integer");
        // With type "integer", "42" becomes an IntegerAttribute, while a non-numeric value falls
        // back to a StringAttribute.
        assertEquals(42, ((IntegerAttribute) attribute.createRadiusAttributeObject(27, "42")).getAttributeValueInt());
        // a value that is no number is sent as text
        assertEquals("soon", ((StringAttribute) attribute.createRadiusAttributeObject(27, "soon")).getAttributeValue());
        attribute.setValueType("ipaddr");
        // an address stored as a signed decimal number (as directories keep it)
        assertEquals("192.168.1.1", ((IpAttribute) attribute.createRadiusAttributeObject(8, "-1062731519")).getAttributeValue());
        attribute.setValueType("string");
        // A 300-character string value comes back cut to 247 characters.
        assertEquals(247, attribute.createRadiusAttributeObject(11, "x".repeat(300)).getAttributeValue().length());
        // No value type was set here, so it is derived from the attribute name: Session-Timeout
        // gives "integer".
        assertEquals("integer", standard("Session-Timeout", "timeout").getValueType());
    }
}
