/*
 * An abstract base whose toJson may throw JSONException while building the object.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// Something that gives a JSON object.
public abstract class JsonSource {
    public abstract JSONObject toJson() throws JSONException;
}
