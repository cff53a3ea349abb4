/*
 * Rebuilds an int[] drawable state from a JSON object's state array.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONObject;

// The drawable state that CustomDrawable.writeState(..) wrote; none if absent.
final class DrawableStateReader {
    static int[] read(JSONObject json) {
        JSONArray array = json.optJSONArray(CustomDrawable.STATE_KEY);
        int[] state = new int[array == null ? 0 : array.length()];
        for (int i = 0; i < state.length; i++) {
            // optInt gives 0 for entries that are not numbers, so the array length always matches
            // the JSON array.
            state[i] = array.optInt(i);
        }
        return state;
    }
}
