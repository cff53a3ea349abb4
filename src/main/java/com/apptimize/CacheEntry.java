/*
 * Exactly one of the two fields is set and the other stays null. That holds because the
 * constructor is private and each factory fills only its own field.
 */
package com.apptimize;

import java.util.List;

// A KeyedCache entry: a value, or a list of attributes.
final class CacheEntry {
    private final Value value;
    private final List<Attribute> attributes;

    private CacheEntry(Value value, List<Attribute> attributes) {
        this.value = value;
        this.attributes = attributes;
    }

    static CacheEntry of(Value value) {
        return new CacheEntry(value, null);
    }

    static CacheEntry ofAttributes(List<Attribute> attributes) {
        return new CacheEntry(null, attributes);
    }

    /**
     * Null for an entry made by ofAttributes.
     */
    Value getValue() {
        return value;
    }

    /**
     * Null for an entry made by of.
     */
    List<Attribute> getAttributes() {
        return attributes;
    }
}
