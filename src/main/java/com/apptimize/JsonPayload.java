/*
 * Wraps a prebuilt JSONObject and hands that same object back from toJson, unchanged.
 */
package com.apptimize;

import org.json.JSONObject;

class JsonPayload extends JsonSource {

    private JSONObject json;

    private JsonPayload(JSONObject json) {
        this.json = json;
    }

    @Override
    public JSONObject toJson() {
        return json;
    }
}
