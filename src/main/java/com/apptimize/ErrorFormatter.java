/*
 * Static helpers: a throwable's stack trace as text, a count of non-null arguments, and a
 * type-checked copy of a map.
 */
package com.apptimize;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

final class ErrorFormatter {
    static String format(Throwable t) {
        return Log.getStackTraceString(t);
    }

    // the number of the given values that are set
    static int countNonNull(Object... values) {
        // For example, countNonNull(a, null, b) returns 2, and a call with no arguments returns 0.
        int n = 0;
        for (Object value : values) {
            if (value != null) n++;
        }
        return n;
    }

    // the map with every value checked against the type; a value of another type throws ClassCastException
    static <K, V> Map<K, V> castValues(Map<K, ?> map, Class<V> type) {
        Map<K, V> result = new HashMap<>();
        for (Map.Entry<K, ?> entry : map.entrySet()) {
            result.put(entry.getKey(), type.cast(entry.getValue()));
        }
        return result;
    }
}
