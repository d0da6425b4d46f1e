/*
 * Gson deserializer that builds a RangeIPV4 from either a bare JSON string or an object's "ip"
 * member, mapping an empty string to the loopback address 127.0.0.1.
 */
package com.branonor.radius.core;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class RangeIPV4Deserializer implements JsonDeserializer<RangeIPV4>
{
	@Override
	public RangeIPV4 deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
			throws JsonParseException
	{
		String ipAsString="";
		if(json.isJsonPrimitive()){
			// Only an empty string maps to loopback; a whitespace-only string is passed through as
			// is.
			ipAsString = json.getAsString().isEmpty()? "127.0.0.1" : json.getAsString();
		}else {
			ipAsString = json.getAsJsonObject().get("ip").getAsString();
		}
		return new RangeIPV4(ipAsString);
	}
}
