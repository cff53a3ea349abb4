/*
 * Builds one kind of Operation whose type code is set once in the private constructor. create is
 * the only way to get one, and each setter puts one named long and returns the builder so calls
 * can chain.
 */
package com.apptimize;

// A batch the results server took: first and last sequence numbers and the server's time.
public class ResponseBuilder extends Operation<ResponseBuilder, RuntimeFlags> {
    private ResponseBuilder() {
        type = 8;
    }

    public static ResponseBuilder create() {
        return new ResponseBuilder();
    }

    public ResponseBuilder setServerTime(long serverTime) {
        return put("serverTime", serverTime);
    }

    public ResponseBuilder setFirstSequence(long firstSequence) {
        return put("firstSequence", firstSequence);
    }

    public ResponseBuilder setLastSequence(long lastSequence) {
        return put("lastSequence", lastSequence);
    }
}
