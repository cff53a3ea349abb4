/*
 * Helpers for building and quoting store keys, and for reading a stored value back from JSON
 * through StoredValue.fromJson.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// Keys of the stored values, and how they are shown in the log.
final class Constants {
    // the key of a stored value: its kind, then its scope where it has one, then its name
    static String buildKey(String kind, String scope, String name) {
        // The parts are joined with no separator and a null scope adds nothing, so kind "a", scope
        // "s", name "n" gives "asn", and kind "a", null, "n" gives "an".
        return kind + (scope == null ? "" : scope) + name;
    }

    static String formatKey(String key) {
        return "'" + key + "'";
    }

    // a stored value read back from the JSON that its toJson() wrote
    static StoredValue parse(JSONObject json, Config config) throws JSONException {
        return StoredValue.fromJson(json, config);
    }
}
