/*
 * The private constructor fixes the event type; setRecords stores the attributes in serialized
 * form under "records".
 */
package com.apptimize;

import java.util.List;

// View attributes recorded by the visual experiments.
public class RecordsBuilder extends Operation<RecordsBuilder, RuntimeFlags> {
    private RecordsBuilder() {
        type = 6;
    }

    public static RecordsBuilder create() {
        return new RecordsBuilder();
    }

    public RecordsBuilder setRecords(List<Attribute> records) {
        return put("records", Attribute.serialize(records));
    }
}
