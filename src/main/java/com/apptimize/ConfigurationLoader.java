/*
 * Rebuilds a Configuration from the stored metadata string. Only the metadata is parsed; every
 * other part of the Configuration starts empty. A JSON error or a condition error is logged and
 * sent to the config's reporter, and the caller gets null instead of an exception.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

// The configuration of metadata kept in a store that holds no tests: nothing is assigned by it.
final class ConfigurationLoader {
    private static final String TAG = ConfigurationLoader.class.getSimpleName();

    private ConfigurationLoader() {
    }

    // null when the store keeps no readable metadata
    static Configuration load(String stored, Config config) {
        if (stored == null) {
            return null;
        }
        try {
            // Each collection is newly allocated, so the result shares no collections with any
            // other Configuration.
            return new Configuration(MetaMetaData.parse(new JSONObject(stored), config), new HashMap<String, StoredValue>(),
                    new HashMap<String, StoredValue>(), new HashMap<String, Long>(), new HashSet<Long>(), new HashSet<String>(),
                    new ArrayList<Rule>());
        } catch (JSONException | InvalidConditionException e) {
            Logger.warn(TAG, "stored metadata unreadable", e);
            config.getReporter().report(ApptimizeEvent.CONFIG_ERROR, e);
            return null;
        }
    }
}
