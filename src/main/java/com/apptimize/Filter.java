/*
 * Base for the filters a Condition uses to pull its tested value out of a TargetingContext, each
 * keyed by the name it holds; subclasses supply getValue and may claim version comparison.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// Where a Condition takes the value it tests from the evaluation context.
abstract class Filter {
    private static final String TAG = Filter.class.getSimpleName();
    final String name;

    Filter(String name) {
        this.name = name;
    }

    abstract Object getValue(TargetingContext context);

    boolean isVersion(TargetingContext context) {
        return false;
    }

    /**
     * Logs at debug level only and throws nothing, so evaluation carries on.
     */
    void onValueMissing() {
        Logger.debug(TAG, getClass().getSimpleName() + ' ' + name);
    }

    // Condition.fromJson reads each kind of filter under its own key, a hidden (blank) string.
    void writeTo(JSONObject json) throws JSONException {
        json.put("", name);
    }
}
