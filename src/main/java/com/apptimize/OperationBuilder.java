/*
 * Wraps a caller's visitor in a two-part chain: a filters chain holding an entry visitor and the
 * caller's visitor, and a handlers chain holding a visitor for the queued operations and an exit
 * visitor.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

public class OperationBuilder extends Chain {
    List<Operation<?, ?>> pending = new ArrayList<>();

    public OperationBuilder(Visitor visitor) {
        super(null, null);
        int counter = Operation.counter;
        this.filters = new Chain(new BuilderEntryVisitor(this, null), visitor);
        this.handlers = new Chain(new BuilderOperationsVisitor(this), new BuilderExitVisitor(this, null));
        if (SdkLog.mode != 0) {
            counter++;
            Operation.counter = counter;
        }
    }

    /**
     * Queues an operation in pending and returns this builder, so calls can be chained.
     */
    public OperationBuilder addOperation(Operation<?, ?> operation) {
        this.pending.add(operation);
        return this;
    }
}
