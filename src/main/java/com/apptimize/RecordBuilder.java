package com.apptimize;

// Clock rollover: the wall clock went back behind the time of the latest event.
public class RecordBuilder extends Operation<RecordBuilder, RuntimeFlags> {
    private RecordBuilder() {
        type = 7;
    }

    public static RecordBuilder create() {
        return new RecordBuilder();
    }

    public RecordBuilder setPreviousTime(long previousTime) {
        return put("previousTime", previousTime);
    }

    public RecordBuilder setCurrentTime(long currentTime) {
        return put("currentTime", currentTime);
    }
}
