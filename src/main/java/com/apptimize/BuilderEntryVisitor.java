/*
 * Casts each entry of builder.pending to Visitor and asks it in list order; the first false answer
 * stops the loop.
 */
package com.apptimize;

import java.util.List;

// Enters a node into each of the builder's operations in turn; when one refuses it, those already
// entered leave it again and the node is skipped with its children.
class BuilderEntryVisitor implements Visitor {
    private final OperationBuilder builder;

    BuilderEntryVisitor(OperationBuilder builder, Object unused) {
        this.builder = builder;
    }

    @Override
    public boolean visit(RuleNode node) {
        List<Operation<?, ?>> operations = builder.pending;
        for (int i = 0; i < operations.size(); i++) {
            if (!((Visitor) operations.get(i)).visit(node)) {
                // Only the operations that already accepted the node leave it, in reverse order.
                // With A, B and C where B refuses, only A leaves, and the node is refused.
                for (int j = i - 1; j >= 0; j--) {
                    ((Visitor) operations.get(j)).leave(node);
                }
                return false;
            }
        }
        return true;
    }
}
