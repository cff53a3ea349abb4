/*
 * Builds a type-5 operation. Fluent setters store the metadata code and the id set under their
 * keys through put; instances come only from create().
 */
package com.apptimize;

import java.util.Set;

// A change of the applied metadata: its sequence code and the experiments the user is in.
public class BatchIdBuilder extends Operation<BatchIdBuilder, RuntimeFlags> {
    private BatchIdBuilder() {
        type = 5;
    }

    public static BatchIdBuilder create() {
        return new BatchIdBuilder();
    }

    public BatchIdBuilder setCode(int code) {
        return put("code", code);
    }

    public BatchIdBuilder setIds(Set<Long> ids) {
        return put("ids", ids);
    }
}
