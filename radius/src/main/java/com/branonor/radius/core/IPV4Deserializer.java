package com.branonor.radius.core;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * This class add support for deserialize IPV4 (Only compatible when it is used as a field therefore handle carefully).
 * 
 *
 */
public class IPV4Deserializer implements JsonDeserializer<IPV4>{

    @Override
    public IPV4 deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        String ipAsString = "";
        if(json.isJsonPrimitive()) {
            // An empty string falls back to the loopback address.
            ipAsString = json.getAsString().isEmpty()? "127.0.0.1" : json.getAsString();
        } else {
            // The object form must carry an "ip" field.
            ipAsString = json.getAsJsonObject().get("ip").getAsString();
        }
        return new IPV4(ipAsString);
    }

}
