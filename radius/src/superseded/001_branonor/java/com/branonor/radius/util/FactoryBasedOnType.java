/*
 * Creates an instance of the class mapped to a string key, passing one argument to its
 * constructor. On any failure it returns the supplied default.
 */
package com.branonor.radius.util;

import java.util.Map;

public class FactoryBasedOnType<U, V> {

    private final Map<String, Class<? extends U>> mapping;

    public FactoryBasedOnType(Map<String, Class<? extends U>> mapping) {
        this.mapping = mapping;
    }

    public U getEntityOrDefault(final String key, final V arg, U defaultEntity) {
        Class<? extends U> instance = mapping.get(key);
        U entity = defaultEntity;

        try {
            // An unmapped key leaves the class null, and the resulting exception is caught.
            // getConstructor needs a public constructor whose parameter type is exactly the
            // argument's runtime class.
            entity = instance.getConstructor(arg.getClass()).newInstance(arg);
        } catch (Exception ignored) {
            // Unknown key or no matching constructor: the default entity is returned
        }

        return entity;
    }
}
