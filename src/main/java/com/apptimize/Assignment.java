/*
 * Adds an event name to Action and writes it next to the value.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// An Action that registers its value when the matched view sees the event (a click or a focus).
public class Assignment extends Action {
    private final String event;

    Assignment(String event, Object value) {
        super(value);
        this.event = event;
    }

    public String getEvent() {
        return event;
    }

    @Override
    JSONObject toJson() throws JSONException {
        // Adds the event to the parent's JSON, so Action.fromJson sees "event" and rebuilds an
        // Assignment.
        return super.toJson().put("event", event);
    }
}
