package com.apptimize;

// The participation event: the id of the experiment entered.
public class TimeBuilder extends Operation<TimeBuilder, RuntimeFlags> {
    private TimeBuilder() {
        type = 3;
    }

    public static TimeBuilder create() {
        return new TimeBuilder();
    }

    public TimeBuilder setTime(long time) {
        return put("id", time);
    }
}
