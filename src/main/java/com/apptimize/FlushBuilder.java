/*
 * An Operation of type 9 with no payload; create() is the only way to make one.
 */
package com.apptimize;

// Marks an explicit flush of the event queue.
public class FlushBuilder extends Operation<FlushBuilder, RuntimeFlags> {
    private FlushBuilder() {
        type = 9;
    }

    public static FlushBuilder create() {
        return new FlushBuilder();
    }
}
