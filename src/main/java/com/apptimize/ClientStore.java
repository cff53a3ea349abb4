/*
 * Loads both maps from storage when constructed. update replaces both: the attributes are copied
 * as given, and the flags are recomputed from scratch by evaluating every rule. Each map is
 * written to the storage cache as a JSON object under its own key. All access synchronizes on the
 * store, and the getters return copies.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

// The client attributes of the applied metadata and the user's feature flags, the results of its
// targeting rules by rule name, kept in the durable store for the next start.
class ClientStore {
    private static final String KEY = "clientAttributes";
    private static final String FLAGS = "featureFlags";

    private final Storage storage;
    private Map<String, Object> attributes;
    private Map<String, Boolean> flags;

    ClientStore(Storage storage, Config config) {
        this.storage = storage;
        attributes = storage.readMap(KEY);
        flags = storage.readMap(FLAGS);
    }

    // each rule is evaluated with the flags kept so far, which a rule may keep
    synchronized void update(Map<String, Object> clientAttributes, List<TargetingRule> rules, TargetingContext context) {
        // The attributes are copied so the caller's later changes to its map do not leak into the
        // store.
        attributes = new HashMap<>(clientAttributes);
        storage.getCache().put(KEY, new JSONObject(attributes).toString());
        Map<String, Boolean> matched = new HashMap<>();
        for (TargetingRule rule : rules) {
            // Each rule reads the previous update's flags, not the ones built in this loop. If
            // rule B depends on A, B sees A's old result even when A was just evaluated. Flags of
            // rules that are gone disappear, and with duplicate names the last rule wins.
            matched.put(rule.getName(), rule.evaluate(context, flags));
        }
        flags = matched;
        storage.getCache().put(FLAGS, new JSONObject(flags).toString());
    }

    synchronized Map<String, Object> getAttributes() {
        return new HashMap<>(attributes);
    }

    synchronized Map<String, Boolean> getFeatureFlags() {
        return new HashMap<>(flags);
    }
}
