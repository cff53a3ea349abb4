/*
 * A bounded in-memory list: save turns each event's JSON into an unmodifiable map and appends it,
 * dropping the oldest once past LIMIT, and getEvents returns a copy. Both methods are
 * synchronized.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The latest events as EventSyncer stores them, as maps, for targeting to read.
 */
public class RecentEvents {
    static final int LIMIT = 100;

    private final LinkedList<Map<String, Object>> events = new LinkedList<Map<String, Object>>();

    public RecentEvents(Storage storage, Config config) {
    }

    synchronized void save(JSONObject event) {
        events.add(Collections.unmodifiableMap(JsonMapParser.<String, Object>toMap(event)));
        // With 100 kept, the 101st save removes the oldest, so the list never holds more than 100.
        if (events.size() > LIMIT) {
            events.removeFirst();
        }
    }

    synchronized List<Map<String, Object>> getEvents() {
        return new ArrayList<Map<String, Object>>(events);
    }
}
