/*
 * Fluent request holder that keeps the user id, password, end-user IP and RADIUS protocol in one
 * map under string keys. Its getters fall back to an empty string, or to a
 * NoneAuthenticationProtocol, when a value was never set.
 */
package com.branonor.radius.api;

import com.google.common.collect.Maps;
import com.branonor.radius.server.protocols.BaseRadiusAuthenticationProtocol;
import com.branonor.radius.server.protocols.NoneAuthenticationProtocol;

import java.util.Map;

public class ValidateUserPasswordRequest {
    /**
     * The map holds values of mixed types, and each getter casts. The casts hold because only the
     * typed setters write to the map.
     */
    private Map<String, Object> parameters = Maps.newHashMap();

    public ValidateUserPasswordRequest userId(final String userId){
        parameters.put("userId", userId);
        return this;
    }

    public String userId(){
        // getOrDefault covers only a missing key. After userId(null) the key exists, so null is
        // returned rather than an empty string.
        return (String) parameters.getOrDefault("userId", "");
    }

    public ValidateUserPasswordRequest password(final String password){
        parameters.put("password", password);
        return this;
    }

    public String password(){
        return (String) parameters.getOrDefault("password", "");
    }

    public ValidateUserPasswordRequest enduserIp(final String enduserIp){
        parameters.put("enduser_ip", enduserIp);
        return this;
    }

    public String enduserIp(){
        return (String) parameters.getOrDefault("enduser_ip", "");
    }

    public ValidateUserPasswordRequest authenticationProtocol(final BaseRadiusAuthenticationProtocol radiusProtocol){
        parameters.put("radius-protocol", radiusProtocol);
        return this;
    }

    public BaseRadiusAuthenticationProtocol authenticationProtocol(){
        // The fallback is a fresh NoneAuthenticationProtocol created on every call, even when a
        // protocol is stored, because the argument is built before the lookup.
        return (BaseRadiusAuthenticationProtocol) parameters.getOrDefault("radius-protocol", new NoneAuthenticationProtocol());
    }
}
