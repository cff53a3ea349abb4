/*
 * Builds a type-7 operation holding the previous and current times as longs. put stores each under
 * its key and returns the builder for chaining; instances come only from create().
 */
package com.apptimize;

// Clock rollover: the wall clock went back behind the time of the latest event.
public class ClockRolloverBuilder extends Operation<ClockRolloverBuilder, RuntimeFlags> {
    private ClockRolloverBuilder() {
        type = 7;
    }

    public static ClockRolloverBuilder create() {
        return new ClockRolloverBuilder();
    }

    public ClockRolloverBuilder setPreviousTime(long previousTime) {
        return put("previousTime", previousTime);
    }

    public ClockRolloverBuilder setCurrentTime(long currentTime) {
        return put("currentTime", currentTime);
    }
}
