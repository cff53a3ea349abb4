/*
 * Builds a two-key Attribute: the fully qualified class name under "class", and the index under
 * the caller's key.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

// The path segment of a view (or of the Activity at the root): its class, and its index under the key given.
final class AttributeFactory {
    static final String CLASS_KEY = "class";

    static Attribute create(Class<?> type, String indexKey, Integer index) {
        Map<String, Object> values = new HashMap<>();
        values.put(CLASS_KEY, type.getName());
        // A null index is stored as null, and an indexKey equal to "class" would overwrite the
        // class name.
        values.put(indexKey, index);
        return new Attribute(values);
    }
}
