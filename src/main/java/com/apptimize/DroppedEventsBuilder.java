/*
 * A builder for a type-12 operation whose one field is the count set through setCount.
 */
package com.apptimize;

// Stands for the events dropped while the store holds its 1000 events: carries the count.
public class DroppedEventsBuilder extends Operation<DroppedEventsBuilder, RuntimeFlags> {
    private DroppedEventsBuilder() {
        type = 12;
    }

    public static DroppedEventsBuilder create() {
        return new DroppedEventsBuilder();
    }

    public DroppedEventsBuilder setCount(int count) {
        // Returns the builder so calls can chain.
        return put("count", count);
    }
}
