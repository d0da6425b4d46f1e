/*
 * Checks the admin pages against a client and a CIAM endpoint that come from the starting
 * configuration rather than from the UI. New items must get ids other than the stored 1000 and
 * 2000. Repeated loads of the stored client's edit page must show one identifier row. After the
 * configuration page is saved, the stored client must hold exactly one identifier attribute and
 * one standard attribute.
 */
package com.branonor.radius.admin.web;

import static com.branonor.radius.admin.web.AdminUiTest.conf;
import static com.branonor.radius.admin.web.AdminUiTest.get;
import static com.branonor.radius.admin.web.AdminUiTest.newId;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.branonor.radius.RadiusHarness;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The admin pages over items read from a stored configuration: an old-format client and a CIAM endpoint.
 */
class StoredConfigPagesTest {

    @BeforeAll
    static void start() throws Exception {
        // The client is in the old single-field form (idPField, radiusAttribute, a nested ip
        // object), has endpointId -1 and is disabled. Its id and the endpoint's id are the values
        // the new ids below must avoid.
        RadiusHarness.start("radius.clients={\"1000\":{\"name\":\"Old Client\",\"idPField\":\"Department\",\"radiusAttribute\":\"Filter-Id\","
                        + "\"ip\":{\"ip\":\"10.1.1.1\"},\"flow\":\"PASSWORD\",\"endpointId\":-1,\"enabled\":false,\"id\":1000}}",
                "ciam.endpoints=[{\"address\":\"127.0.0.1\",\"port\":9443,\"tenant\":\"Default\",\"workspace\":\"Default\",\"enabled\":true,\"id\":2000}]");
    }

    @Test
    void storedItemsKeepTheirIdsAndRows() throws Exception {
        assertNotEquals("2000", newId("/addCiamEndpoint"));
        assertNotEquals("1000", newId("/addClient"));
        // The page is loaded twice so that a row added on each render would show up. Splitting
        // with limit -1 counts matches as pieces minus one: one match gives two pieces, so 1.
        for (int i = 0; i < 2; i++) {
            String page = get("/editClient?id=1000").body();
            assertEquals(1, page.split("name=\"acceptIdentifierAttributes\\[\\d+\\]\\.idpFieldName\"", -1).length - 1);
        }
        // Submitting the configuration form with the current UDP port leads to the stored
        // configuration that conf() reads next.
        AdminUiTest.multipart("/configuration", "radiusSetting.sharedSecret", "************", "radiusSetting.inetPort", "" + RadiusHarness.udpPort);
        JsonObject old = JsonParser.parseString(conf().getProperty("radius.clients")).getAsJsonObject().getAsJsonObject("1000");
        assertEquals(1, old.getAsJsonArray("acceptIdentifierAttributes").size());
        assertEquals(1, old.getAsJsonArray("acceptStandardAttributes").size());
    }
}
