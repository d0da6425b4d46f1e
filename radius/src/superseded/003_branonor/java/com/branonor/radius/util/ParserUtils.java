/*
 * Turns JSON configuration strings into RADIUS client maps and endpoint lists with Gson, and
 * decodes hex strings into characters. A null client string yields one disabled placeholder
 * client, and a null endpoint string yields an empty list. Each parse builds its own Gson
 * instance, so calls share no state.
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
        if (nasIpMapStr == null) {
            flowMap = new LinkedHashMap<>();
            RadiusClient defaultClient = new RadiusClient("*", AuthFlow.PASSWORD_SEC);
            defaultClient.setName("Default Client");
            defaultClient.setEnabled(false);
            // The map is keyed by the client's id as a string, and the LinkedHashMap keeps
            // insertion order.
            flowMap.put(defaultClient.getId().toString(), defaultClient);
        } else {
            flowMap = parseRadiusClientsFromString(nasIpMapStr);
        }
        return flowMap;
    }

    public static Map<String, RadiusClient> parseRadiusClientsFromString(String jsonClients) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Range and secret fields need these custom deserializers, and other fields use Gson's
        // default reflection.
        gsonBuilder.registerTypeAdapter(RangeIPV4.class, new RangeIPV4Deserializer());
        gsonBuilder.registerTypeAdapter(SharedSecret.class, new SharedSecretDeserializer());
        Gson gson = gsonBuilder
                .create();
        // The anonymous TypeToken subclass keeps the generic map type, so values become
        // RadiusClient objects and the LinkedHashMap keeps the JSON key order.
        Type mapOfRadiusClientsType = new TypeToken<LinkedHashMap<String, RadiusClient>>() {
        }.getType();
        Map<String, RadiusClient> stringRadiusClientMap = gson.fromJson(jsonClients, mapOfRadiusClientsType);
        return stringRadiusClientMap;
    }

    public static List<IdPAPIEndpoint> parseIdPFromString(String epString) {

        Gson gson = new GsonBuilder()
                .create();

        Type listOfIdPEndpointsType = new TypeToken<List<IdPAPIEndpoint>>(){}.getType();
        // A null input parses as an empty JSON array, so callers get an empty list rather than
        // null.
        List<IdPAPIEndpoint> result = gson.fromJson(epString == null? "[]" : epString, listOfIdPEndpointsType);
        return result;
    }

    public static List<CIAMEndpoint> parseCiamEndpointsFromString(String epString) {

        Gson gson = new GsonBuilder()
                .create();
        Type listOfIdPEndpointsType = new TypeToken<List<CIAMEndpoint>>(){}.getType();
        List<CIAMEndpoint> result = gson.fromJson(epString  == null? "[]" : epString, listOfIdPEndpointsType);
        return result;
    }

    public static String fromHex(String hex) {
        // Strips any run of leading 0x prefixes, and then each pair of hex digits becomes one
        // char, so 4142 gives the char codes 65 and 66. An odd digit count throws on the last
        // substring.
        hex = hex.replaceAll("^(0x)+", "");
        StringBuilder output = new StringBuilder();
        for (int i = 0; i < hex.length(); i += 2) {
            String str = hex.substring(i, i + 2);
            output.append((char) Integer.parseInt(str, 16));
        }
        return output.toString();
    }
}
