/*
 * A TypedValue that also carries a nullable Integer: getType reports the first entry of KEYS, and
 * writeExtras stores number under the second, as JSONObject.NULL when it is absent so that the key
 * is still written.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public class IntegerValue extends TypedValue {
    private final Integer number;

    public IntegerValue(long timestamp, double value, Integer number) {
        super(timestamp, value);
        this.number = number;
    }

    @Override
    protected void writeExtras(JSONObject out) throws JSONException {
        out.put(KEYS[1], number == null ? JSONObject.NULL : number);
    }

    @Override
    protected String getType() {
        return KEYS[0];
    }

    public Integer getNumber() {
        return number;
    }

    // the type name and the key, hidden like those of the other kinds
    private static final String[] KEYS = { "", "" };
}
