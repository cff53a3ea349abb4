/*
 * An Operation of type 4 whose payload is the id set under the key "ids"; setIds returns the
 * builder for chaining.
 */
package com.apptimize;

import java.util.Set;

// The experiments the user is in, sent when the attributes change.
public class IdsBuilder extends Operation<IdsBuilder, RuntimeFlags> {
    private IdsBuilder() {
        type = 4;
    }

    public static IdsBuilder create() {
        return new IdsBuilder();
    }

    public IdsBuilder setIds(Set<Long> ids) {
        return put("ids", ids);
    }
}
