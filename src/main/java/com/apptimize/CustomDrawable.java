/*
 * A ColorDrawable that can write its current drawable state into JSON, where DrawableStateReader
 * reads it back.
 */
package com.apptimize;

import android.graphics.drawable.ColorDrawable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// A drawable the config describes: a colour, with the drawable state it is shown in.
public class CustomDrawable extends ColorDrawable {
    static final String STATE_KEY = "state";

    CustomDrawable(int color) {
        super(color);
    }

    void writeState(JSONObject json) throws JSONException {
        // The int[] from getState() becomes a JSON array of ints.
        json.put(STATE_KEY, new JSONArray(getState()));
    }
}
