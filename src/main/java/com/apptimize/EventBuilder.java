/*
 * A fluent builder for an operation of type 1 that holds an event name and an attribute map stored
 * under "attributes".
 */
package com.apptimize;

import java.util.Map;

// A named event with its attributes (ExperimentEngine's recordEventWithAttributes).
public class EventBuilder extends Operation<EventBuilder, RuntimeFlags> {
    private EventBuilder() {
        // Type 1 sets it apart from custom events (type 2) and dropped-event counts (type 12).
        type = 1;
    }

    public static EventBuilder create() {
        return new EventBuilder();
    }

    public EventBuilder setName(String name) {
        return put(RuntimeFlags.NAME, name);
    }

    public EventBuilder setMetadata(Map<String, Object> metadata) {
        return put("attributes", metadata);
    }
}
