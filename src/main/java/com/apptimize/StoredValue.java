/*
 * Writes a value with its type and useDefault flag. fromJson reads any stored value back and picks
 * the subclass by the keys the JSON holds.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// A value the applied configuration assigns: a variable's value of a type, or a test's variant.
// useDefault: the variant keeps the app's default.
class StoredValue {
    static final String TYPE = "type";
    static final String VALUE = "value";
    static final String USE_DEFAULT = "useDefault";
    static final String CLASS_NAME = "className";
    static final String METHOD_NAME = "methodName";

    private final String type;
    private final Object value;
    private final boolean useDefault;

    StoredValue(String type, Object value, boolean useDefault) {
        this.type = type;
        this.value = value;
        this.useDefault = useDefault;
    }

    String getType() {
        return type;
    }

    Object getValue() {
        return value;
    }

    boolean useDefaultValue() {
        return useDefault;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(TYPE, type);
        // A null value is written as JSONObject.NULL so the value key stays present; put with a
        // plain null would remove it.
        json.put(VALUE, value == null ? JSONObject.NULL : value);
        json.put(USE_DEFAULT, useDefault);
        return json;
    }

    static StoredValue fromJson(JSONObject json, Config config) throws JSONException {
        // A methodName key wins over className, so a code-block test reads back as a
        // TestExecutionRequest even if both keys are present.
        if (json.has(METHOD_NAME)) {
            return TestExecutionRequest.fromJson(json);
        }
        Object value = json.isNull(VALUE) ? null : json.get(VALUE);
        if (json.has(CLASS_NAME)) {
            // isNull covers both a missing key and JSON null. The value must then be a string or
            // null, or the cast throws. A missing useDefault reads as false.
            return new StoredStringValue(json.getString(TYPE), (String) value, json.getString(CLASS_NAME), json.optBoolean(USE_DEFAULT));
        }
        return new StoredValue(json.getString(TYPE), value, json.optBoolean(USE_DEFAULT));
    }
}
