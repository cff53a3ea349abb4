/*
 * A TypedValue that also carries an optional string; the string is written into the JSON extras
 * under the second key, and the type name is the first key.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public class NullableStringValue extends TypedValue {
    private final String text;

    public NullableStringValue(long timestamp, double value, String text) {
        super(timestamp, value);
        this.text = text;
    }

    @Override
    protected void writeExtras(JSONObject out) throws JSONException {
        // JSONObject.NULL keeps the key present with a null value; putting plain null would remove
        // the key.
        out.put(KEYS[1], text == null ? JSONObject.NULL : text);
    }

    @Override
    protected String getType() {
        return KEYS[0];
    }

    public String getText() {
        return text;
    }

    // the type name and the key, hidden like those of the other kinds
    private static final String[] KEYS = { "", "" };
}
