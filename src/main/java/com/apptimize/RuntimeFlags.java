/*
 * An event is built from a values map and an info map. getPayload turns them into JSON, and the
 * static read methods pull fields back out of stored JSON.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stored event as an Operation builds it: its type, sequence number, time, values and the info
 * (attributes) current when it was made. Also holds two flags that nothing sets; left at 0.
 */
public class RuntimeFlags {
    public static int mode;
    public static int level;

    /**
     * Key names shared by getPayload and the static readers, so writing and reading agree.
     */
    static final String TYPE = "type";
    static final String SEQUENCE = "sequence";
    static final String TIMESTAMP = "timestamp";
    static final String NAME = "name";
    static final String INFO = "info";

    /**
     * getPayload does not write this field, so stored JSON has a sequence only when values carries
     * one under SEQUENCE; otherwise readSequence throws.
     */
    public final long sequence;
    private final int type;
    private final Map<String, Object> values;
    private final Map<String, Object> metadata;

    RuntimeFlags(int type, long sequence, Map<String, Object> values, Map<String, Object> metadata) {
        this.type = type;
        this.sequence = sequence;
        // values is copied, so later changes to the caller's map do not reach the event. metadata
        // is only wrapped read-only, so changes made through the caller's map still show.
        this.values = new HashMap<String, Object>(values);
        this.metadata = metadata == null ? null : Collections.unmodifiableMap(metadata);
    }

    public int getType() {
        return type;
    }

    public String getName() {
        Object name = values.get(NAME);
        // An event with no name value gives the empty string, never null.
        return name == null ? "" : name.toString();
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }

    /**
     * The event as it is stored and uploaded.
     */
    public JSONObject getPayload() throws JSONException {
        JSONObject json = new JSONObject(values);
        // type is put after values, so a TYPE key inside values is overwritten; INFO is
        // overwritten the same way when metadata is set.
        json.put(TYPE, type);
        if (metadata != null) {
            json.put(INFO, new JSONObject(metadata));
        }
        return json;
    }

    public static long readSequence(JSONObject event) throws JSONException {
        // getLong throws JSONException when the key is missing or not a number.
        return event.getLong(SEQUENCE);
    }

    public static long readTimestamp(JSONObject event) throws JSONException {
        return event.getLong(TIMESTAMP);
    }

    public static Map<String, Object> readMetadata(JSONObject event) throws JSONException {
        JSONObject info = event.optJSONObject(INFO);
        // An event without info gives a new empty map, never null.
        return info == null ? new HashMap<String, Object>() : JsonMapParser.<String, Object>toMap(info);
    }
}
