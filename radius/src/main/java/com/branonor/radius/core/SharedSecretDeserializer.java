/*
 * Rebuilds a SharedSecret from a JSON object's "secret" string, storing that string as the already
 * encrypted form. When the server is set to load encrypted properties and the string is not blank,
 * it is also passed through update.
 */
package com.branonor.radius.core;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import org.apache.commons.lang3.StringUtils;

public class SharedSecretDeserializer implements JsonDeserializer<SharedSecret> {

    @Override
    public SharedSecret deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        String shared = json.getAsJsonObject().get("secret").getAsString();
        SharedSecret sharedSecret = SharedSecret.createFromEncryptedSecret(shared);
        if (ServerConfig.getInstance().isLoadEncryptedServerProperties() && StringUtils.isNotBlank(shared)) {
            sharedSecret.update(shared);
        }
        return sharedSecret;
    }
}
