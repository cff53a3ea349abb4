/*
 * A TypedValue that also carries a list, which writeExtras writes into the JSON under its own key.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class ArrayValue extends TypedValue {
    private final List<Object> items;

    public ArrayValue(long timestamp, double value, List<Object> items) {
        super(timestamp, value);
        // The list is stored as given, not copied, so later changes by the caller show up in the
        // output.
        this.items = items;
    }

    @Override
    protected void writeExtras(JSONObject out) throws JSONException {
        // The list is converted each time the value is written, so the output reflects the items
        // as they are at write time.
        out.put(KEYS[1], new JSONArray(items));
    }

    @Override
    protected String getType() {
        return KEYS[0];
    }

    public List<Object> getItems() {
        return items;
    }

    // the type name and the key, hidden like those of the other kinds
    private static final String[] KEYS = { "", "" };
}
