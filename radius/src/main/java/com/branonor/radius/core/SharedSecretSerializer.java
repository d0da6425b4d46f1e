/*
 * Writes a SharedSecret as a JSON object with one "secret" property holding what printSecret
 * returns: the decrypted secret, or a single space when decryption fails.
 */
package com.branonor.radius.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class SharedSecretSerializer implements JsonSerializer<SharedSecret> {

    @Override
    public JsonElement serialize(SharedSecret src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("secret", src.printSecret());
        return jsonObject;
    }

}
