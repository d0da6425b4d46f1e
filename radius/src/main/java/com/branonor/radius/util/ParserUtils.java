/*
 * Turns JSON configuration strings into RADIUS client maps and endpoint lists with Gson, and
 * decodes hex strings. Client maps are built as LinkedHashMap, so iteration follows the key order
 * of the JSON. Custom deserializers are registered for IPv4 ranges and shared secrets. The
 * endpoint parsers treat a null string as an empty JSON array.
 */
package com.branonor.radius.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.branonor.radius.core.AuthFlow;
import com.branonor.radius.core.CIAMEndpoint;
import com.branonor.radius.core.IdPAPIEndpoint;
import com.branonor.radius.core.RadiusClient;
import com.branonor.radius.core.RangeIPV4;
import com.branonor.radius.core.RangeIPV4Deserializer;
import com.branonor.radius.core.SharedSecret;
import com.branonor.radius.core.SharedSecretDeserializer;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class ParserUtils {

    public static Map<String, RadiusClient> parseClients(String nasIpMapStr) {

        Map<String, RadiusClient> flowMap;

        // With no stored client setting, the map holds a single catch-all client "*" using
        // PASSWORD_SEC. It is disabled by default and keyed by the string form of its id.
        if (nasIpMapStr == null) {
            flowMap = new LinkedHashMap<>();
            RadiusClient defaultClient = new RadiusClient("*", AuthFlow.PASSWORD_SEC);
            defaultClient.setName("Default Client");
            defaultClient.setEnabled(false);
            flowMap.put(defaultClient.getId().toString(), defaultClient);
        } else {
            flowMap = parseRadiusClientsFromString(nasIpMapStr);
        }

        return flowMap;
    }

    public static Map<String, RadiusClient> parseRadiusClientsFromString(String jsonClients) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(RangeIPV4.class, new RangeIPV4Deserializer());
        gsonBuilder.registerTypeAdapter(SharedSecret.class, new SharedSecretDeserializer());
        Gson gson = gsonBuilder.create();
        // An anonymous TypeToken subclass keeps the generic key and value types, so each JSON
        // value is bound to a RadiusClient rather than a generic map.
        Type mapType = new TypeToken<LinkedHashMap<String, RadiusClient>>() {}.getType();
        return gson.fromJson(jsonClients, mapType);
    }

    public static List<IdPAPIEndpoint> parseIdPFromString(String epString) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson = gsonBuilder.create();
        Type listType = new TypeToken<List<IdPAPIEndpoint>>() {}.getType();
        // Null input is replaced by "[]", so a missing setting yields an empty list rather than
        // null.
        return gson.fromJson(epString == null ? "[]" : epString, listType);
    }

    public static List<CIAMEndpoint> parseCiamEndpointsFromString(String epString) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson = gsonBuilder.create();
        Type listType = new TypeToken<List<CIAMEndpoint>>() {}.getType();
        return gson.fromJson(epString == null ? "[]" : epString, listType);
    }

    public static String fromHex(String hex) {
        // Strips any leading run of lowercase "0x" prefixes, so "0x0x4142" becomes "4142".
        hex = hex.replaceAll("^(0x)+", "");
        StringBuilder output = new StringBuilder();
        // Each pair of hex digits becomes one char, so "4142" gives 0x41 and 0x42, that is "AB".
        // With an odd length, the last substring call throws StringIndexOutOfBoundsException.
        for (int i = 0; i < hex.length(); i += 2) {
            output.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return output.toString();
    }
}
