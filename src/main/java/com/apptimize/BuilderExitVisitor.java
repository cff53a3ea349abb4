/*
 * Calls leave on builder.pending in reverse list order, mirroring BuilderEntryVisitor's forward
 * entry, and always accepts.
 */
package com.apptimize;

import java.util.List;

// Has the builder's operations leave a node, last entered first, once its children are done.
class BuilderExitVisitor implements Visitor {
    private final OperationBuilder builder;

    BuilderExitVisitor(OperationBuilder builder, Object unused) {
        this.builder = builder;
    }

    @Override
    public boolean visit(RuleNode node) {
        List<Operation<?, ?>> operations = builder.pending;
        // For operations A, B and C, the leaves run C, B, A.
        for (int i = operations.size() - 1; i >= 0; i--) {
            ((Visitor) operations.get(i)).leave(node);
        }
        return true;
    }
}
