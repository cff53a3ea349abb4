/*
 * Adds its key to the JSON that its Action superclass writes for the value, so the two travel
 * together.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// An Action that sets the matched view's property named by the key to the value.
public class PropertyAction extends Action {
    private final String key;

    PropertyAction(String key, Object value) {
        super(value);
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    @Override
    JSONObject toJson() throws JSONException {
        return super.toJson().put("key", key);
    }
}
