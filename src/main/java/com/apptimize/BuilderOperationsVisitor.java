/*
 * Passes each child to accept with the builder, so the builder's own visit recurses one level
 * down. It always answers true.
 */
package com.apptimize;

// Walks the builder down into the children of an accepted node.
class BuilderOperationsVisitor implements Visitor {
    private final OperationBuilder builder;

    BuilderOperationsVisitor(OperationBuilder builder) {
        this.builder = builder;
    }

    @Override
    public boolean visit(RuleNode node) {
        for (RuleNode child : node.getChildren()) {
            child.accept(builder);
        }
        return true;
    }
}
