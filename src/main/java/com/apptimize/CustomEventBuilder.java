/*
 * A fluent builder for an operation of type 2. Each setter stores its value through put and
 * returns the builder for chaining.
 */
package com.apptimize;

import java.util.Map;

// A tracked event of a category (events, values, counts) with its attributes.
public class CustomEventBuilder extends Operation<CustomEventBuilder, RuntimeFlags> {
    private CustomEventBuilder() {
        type = 2;
    }

    public static CustomEventBuilder create() {
        return new CustomEventBuilder();
    }

    public CustomEventBuilder setName(String name) {
        return put(RuntimeFlags.NAME, name);
    }

    public CustomEventBuilder setCategory(EventCategory category) {
        // String.valueOf turns a null category into the string "null" instead of failing.
        return put("category", String.valueOf(category));
    }

    public CustomEventBuilder setMetadata(Map<String, Object> metadata) {
        return put("attributes", metadata);
    }
}
