package com.apptimize;

// Stands for the events dropped while the store holds its 1000 events: carries the count.
public class SequenceBuilder extends Operation<SequenceBuilder, RuntimeFlags> {
    private SequenceBuilder() {
        type = 12;
    }

    public static SequenceBuilder create() {
        return new SequenceBuilder();
    }

    public SequenceBuilder setCount(int count) {
        return put("count", count);
    }
}
