/*
 * Keeps one attribute map per EventNames scope. Each map is loaded from durable storage under
 * "attributes." plus the scope's name when the store is built, and written back under that same
 * key whenever update or clear changes it. Every non-private method synchronizes on the store, so
 * the scope maps are shared state guarded by this instance. Readers get copies instead of the live
 * maps. lookup merges three of the scopes, with later scopes overriding earlier keys.
 */
package com.apptimize;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The attributes targeting reads, kept per scope and stored in the durable store.
 */
public class AttributeStore {
    private static final String KEY = "attributes.";

    private final Storage storage;
    private final Map<EventNames, Map<String, Object>> scopes = new EnumMap<EventNames, Map<String, Object>>(EventNames.class);

    public AttributeStore(Storage storage, Config config) {
        this.storage = storage;
        for (EventNames scope : EventNames.values()) {
            // Every EventNames constant gets an entry here, so the scopes.get calls below always
            // find one.
            scopes.put(scope, storage.<Object>readMap(KEY + scope.name()));
        }
    }

    /**
     * Sets the given values in a scope (a null value removes its key); true if the scope changed.
     */
    synchronized boolean update(EventNames scope, Map<String, Object> values) {
        Map<String, Object> current = scopes.get(scope);
        boolean changed = false;
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            // A null value counts as a change only when the key was present. Removing {"a":null}
            // from an empty scope returns false and saves nothing.
            if (entry.getValue() == null) {
                changed |= current.containsKey(entry.getKey());
                current.remove(entry.getKey());
            } else if (!JsonMapParser.valuesEqual(entry.getValue(), current.put(entry.getKey(), entry.getValue()))) {
                changed = true;
            }
        }
        // Storage is written only when something really changed, so a repeated identical update
        // costs no write.
        if (changed) {
            save(scope);
        }
        return changed;
    }

    synchronized void clear(EventNames scope) {
        scopes.get(scope).clear();
        save(scope);
    }

    synchronized Map<String, Object> getScope(EventNames scope) {
        // The scope is copied first and then wrapped. Callers can neither change the store through
        // the result nor see later updates in it.
        return Collections.unmodifiableMap(new HashMap<String, Object>(scopes.get(scope)));
    }

    // the default attributes
    synchronized Map<String, Object> getDefaults() {
        return getScope(EventNames.g);
    }

    // the user's attributes
    synchronized Map<String, Object> getUserAttributes() {
        return getScope(EventNames.b);
    }

    // the device's attributes
    synchronized Map<String, Object> getDeviceAttributes() {
        return getScope(EventNames.d);
    }

    /**
     * All attributes as targeting sees them: defaults, then the device's, then the user's on top.
     */
    synchronized Map<String, Object> lookup(AttributeScope scope) {
        // The order of the three merges decides precedence. If g has x=1, d has x=2 and b has x=3,
        // lookup gives x=3. The scope argument is not read.
        Map<String, Object> all = new HashMap<String, Object>(scopes.get(EventNames.g));
        all.putAll(scopes.get(EventNames.d));
        all.putAll(scopes.get(EventNames.b));
        return all;
    }

    private void save(EventNames scope) {
        // The whole scope map is rewritten as one JSON object under the key the constructor reads
        // it from.
        storage.getCache().put(KEY + scope.name(), new JSONObject(scopes.get(scope)).toString());
    }
}
