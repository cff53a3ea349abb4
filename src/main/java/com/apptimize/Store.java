/*
 * Keeps the map it was given, not a copy, so later changes by its creator show through. getAll
 * hands out a fresh copy instead.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

// Values of the device and the app by key, read by targeting conditions.
public class Store {
    private final Map<String, Object> values;

    Store(Map<String, Object> values) {
        this.values = values;
    }

    Object get(String key) {
        return values.get(key);
    }

    /**
     * Tells a key that holds null apart from a missing key, which get alone cannot.
     */
    boolean contains(String key) {
        return values.containsKey(key);
    }

    Map<String, Object> getAll() {
        return new HashMap<>(values);
    }
}
