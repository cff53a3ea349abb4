/*
 * Resets count on every test node and adds one on every variant node. It accepts every node, so a
 * pass that includes it is never cut short by it.
 */
package com.apptimize;

// Counts the variants of the current test that were accepted so far.
class VisitCounter extends Operation<VisitCounter, RuntimeFlags> implements Visitor {
    int count;

    @Override
    public boolean visit(RuleNode node) {
        if (node instanceof ActionMessage.Test) {
            count = 0;
        } else if (node instanceof VariantInfo) {
            count++;
        }
        return true;
    }
}
