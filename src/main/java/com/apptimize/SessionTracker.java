/*
 * Keeps the first-entry time of each variant id and the ids the user took part in. Both load from
 * one stored JSON record {started, participated} and are rewritten together by save. recordStarts
 * and markParticipated save only when something new was added, and all access is synchronized on
 * the tracker.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Remembers, in the durable store, when the user entered each variant and in which variants the user took part.
class SessionTracker {
    private static final String TAG = SessionTracker.class.getSimpleName();
    private static final String KEY = "enrollment";

    private final Storage storage;
    /**
     * Maps variant id to the millisecond time it was first seen in an applied configuration;
     * entries are never overwritten or removed here.
     */
    private final Map<Long, Long> startDates = new HashMap<>();
    private final Set<Long> participated = new HashSet<>();

    SessionTracker(Storage storage, Config config) {
        this.storage = storage;
        String stored = storage.getCache().get(KEY);
        if (stored == null) {
            // Nothing is stored yet, so the tracker starts empty.
            return;
        }
        try {
            JSONObject json = new JSONObject(stored);
            JSONObject dates = json.getJSONObject("started");
            for (Iterator<String> it = dates.keys(); it.hasNext(); ) {
                String id = it.next();
                startDates.put(Long.valueOf(id), dates.getLong(id));
            }
            JSONArray ids = json.getJSONArray("participated");
            for (int i = 0; i < ids.length(); i++) {
                participated.add(ids.getLong(i));
            }
        } catch (JSONException e) {
            // Parsing stops at the first bad value. What was read so far is kept, and the next
            // save replaces the record.
            Logger.error(TAG, "unreadable enrollment", e);
        }
    }

    // notes the start of every variant the applied configuration puts the user in
    synchronized void recordStarts(Configuration configuration) {
        long now = System.currentTimeMillis();
        boolean changed = false;
        for (Long id : configuration.getFeatureIds()) {
            // Only the first time counts. A variant already present keeps its old date; for
            // example, stored 1000 with now 5000 leaves 1000.
            if (!startDates.containsKey(id)) {
                startDates.put(id, now);
                changed = true;
            }
        }
        // The write is skipped when every variant was already known.
        if (changed) {
            save();
        }
    }

    // true when this is the user's first run of the variant
    synchronized boolean markParticipated(Long variantId) {
        // Set.add returns false for a repeat, so a second call for the same id gives false and
        // writes nothing.
        if (!participated.add(variantId)) {
            return false;
        }
        save();
        return true;
    }

    synchronized Map<Long, Long> getStartDates() {
        // Returns a copy, so callers cannot change the tracker's dates.
        return new HashMap<>(startDates);
    }

    synchronized boolean hasParticipated(Long variantId) {
        return participated.contains(variantId);
    }

    private void save() {
        try {
            JSONObject dates = new JSONObject();
            for (Map.Entry<Long, Long> entry : startDates.entrySet()) {
                dates.put(entry.getKey().toString(), entry.getValue());
            }
            // Both parts are written each time, so a single change rewrites the whole record.
            storage.getCache().put(KEY, new JSONObject().put("started", dates)
                    .put("participated", new JSONArray(participated)).toString());
        } catch (JSONException e) {
            Logger.error(TAG, "cannot store enrollment", e);
        }
    }
}
