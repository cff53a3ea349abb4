/*
 * Adds the variable's class name to the JSON. StoredValue.fromJson rebuilds this subclass whenever
 * that key is present.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// A value kept as text together with the class of the variable it is for.
class StoredStringValue extends StoredValue {
    private final String className;

    StoredStringValue(String type, String value, String className, boolean useDefault) {
        super(type, value, useDefault);
        this.className = className;
    }

    String getClassName() {
        return className;
    }

    @Override
    JSONObject toJson() throws JSONException {
        // org.json removes a key that is put with null, so a null className is left out and the
        // value reads back as a plain StoredValue.
        return super.toJson().put(CLASS_NAME, className);
    }
}
