/*
 * Holds the given map, list and time without copying them, so a caller who changes the map or list
 * afterwards changes what the getters return.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

// The variants a user is in, by id, and those the user has left (items), as of a time (-1: now).
class Payload {
    private final Map<Long, VariantInfo> entries;
    private final List<VariantInfo> items;
    private final long timestamp;

    Payload(Map<Long, VariantInfo> entries, List<VariantInfo> items, long timestamp) {
        this.entries = entries;
        this.items = items;
        this.timestamp = timestamp;
    }

    Map<Long, VariantInfo> getEntries() {
        return entries;
    }

    List<VariantInfo> getItems() {
        return items;
    }

    long getTimestamp() {
        return timestamp;
    }
}
