/*
 * Bounded map that evicts its least recently accessed entry once the size limit is passed.
 */
package com.apptimize;

import java.util.LinkedHashMap;
import java.util.Map;

public class LruMap<K,V> extends LinkedHashMap<K,V> {

    private final int maxSize;

    public LruMap(int size) {
        // The true argument selects access order, so a get also refreshes an entry.
        super(size, 0.75f, true);
        maxSize = size;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry eldest) {
        // Checked after each insert; with size 2, put a, put b, get a, put c evicts b.
        return (this.size() > maxSize);
    }
}
