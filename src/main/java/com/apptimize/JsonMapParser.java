/*
 * Recursively turns JSONObjects into HashMaps and JSONArrays into ArrayLists, mapping
 * JSONObject.NULL to null, and wraps maps and lists back with the org.json constructors.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

// Converts between org.json objects and plain maps and lists.
final class JsonMapParser {
    @SuppressWarnings("unchecked")
    static <K, V> Map<K, V> toMap(JSONObject json) {
        Map<Object, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, fromJson(json.opt(key)));
        }
        // The cast is unchecked: keys are always Strings and values are maps, lists, null or
        // org.json's primitive values, whatever K and V the caller names.
        return (Map<K, V>) map;
    }

    private static Object fromJson(Object value) {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        }
        // Any other value, such as a String, Boolean or Number, passes through unchanged.
        return value == JSONObject.NULL ? null : value;
    }

    static List<Object> toList(JSONArray array) {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(fromJson(array.opt(i)));
        }
        return list;
    }

    static JSONArray fromList(List<?> list) {
        return new JSONArray(list);
    }

    static JSONObject fromMap(Map<?, ?> map) {
        return new JSONObject(map);
    }

    // numbers are equal by value, whatever their boxed type
    static boolean valuesEqual(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            // Compared as doubles, so Integer 1, Long 1L and Double 1.0 are all equal; longs
            // beyond 2^53 can round to the same double, and NaN never equals itself.
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        return a == null ? b == null : a.equals(b);
    }
}
