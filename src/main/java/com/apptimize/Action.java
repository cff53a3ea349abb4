/*
 * Holds the value that a rule's action carries and maps it to and from JSON, where fromJson picks
 * the subclass by which keys are present.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// A change that a Rule applies where its path matches; the plain kind registers its value.
public class Action {
    private final Object value;

    Action(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("value", value);
    }

    /**
     * A missing "value" throws JSONException before any kind is chosen, and an object with both
     * "event" and "key" becomes an Assignment, so its key is dropped.
     */
    static Action fromJson(JSONObject json) throws JSONException {
        Object value = json.get("value");
        if (json.has("event")) {
            return new Assignment(json.getString("event"), value);
        }
        return json.has("key") ? new PropertyAction(json.getString("key"), value) : new Action(value);
    }
}
