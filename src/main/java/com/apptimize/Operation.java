/*
 * A self-typed builder: each setter records its value in the values map and returns the builder as
 * T, so chained calls keep the subclass type. Timestamp, uptime and sequence are also kept in
 * fields, for the getters and for build. Subclasses set type in their constructor.
 */
package com.apptimize;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds one stored event: EventSyncer stamps its times, info and sequence number, {@link #build()}
 * makes the record. T is the builder's own type, R the record it builds.
 */
public abstract class Operation<T extends Operation<T, R>, R extends RuntimeFlags> implements Serializable {
    public static int counter;

    protected int type;
    private long timestamp;
    private long uptime;
    private long sequence;
    private Map<String, Object> info;
    private final HashMap<String, Object> values = new HashMap<String, Object>();

    @SuppressWarnings("unchecked")
    protected T put(String key, Object value) {
        values.put(key, value);
        return (T) this;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getUptime() {
        return uptime;
    }

    public T setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return put(RuntimeFlags.TIMESTAMP, timestamp);
    }

    public T setOriginalTime(long originalTime) {
        return put("originalTime", originalTime);
    }

    public T setUptime(long uptime) {
        this.uptime = uptime;
        return put("uptime", uptime);
    }

    public T setBootTimeOffset(long bootTimeOffset) {
        return put("bootTimeOffset", bootTimeOffset);
    }

    public T setSequence(long sequence) {
        this.sequence = sequence;
        return put(RuntimeFlags.SEQUENCE, sequence);
    }

    @SuppressWarnings("unchecked")
    public T setInfo(Map<String, Object> info) {
        // Copied, so later changes to the caller's map don't reach the record; null stays null.
        this.info = info == null ? null : new HashMap<String, Object>(info);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public R build() {
        // Besides type, sequence and info, only what was stored through put reaches the record.
        return (R) new RuntimeFlags(type, sequence, values, info);
    }
}
