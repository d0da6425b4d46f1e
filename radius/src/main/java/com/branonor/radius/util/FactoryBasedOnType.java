/*
 * Builds an entity from a source object with a creator chosen by type name regardless of case, or
 * returns the given default.
 */
package com.branonor.radius.util;

import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.function.Function;

public class FactoryBasedOnType<U, V> {

    private final Map<String, Function<V, U>> mapping;

    public FactoryBasedOnType(Map<String, Function<V, U>> mapping) {
        ImmutableMap.Builder<String, Function<V, U>> lowerCaseMapping = ImmutableMap.builder();
        // Keys are lower-cased once here so lookups match any case; two keys equal after
        // lower-casing make build throw.
        mapping.forEach((k, f) -> lowerCaseMapping.put(k.toLowerCase(), f));
        this.mapping = lowerCaseMapping.build();
    }


    public U getEntityOrDefault(String type, V sourceEntity, U defaultEntity) {
        Function<V, U> creator =
                type == null ? null : this.mapping.get(type.toLowerCase());
        return creator == null ? defaultEntity : creator.apply(sourceEntity);
    }
}
