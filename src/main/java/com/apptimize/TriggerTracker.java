/*
 * visit remembers the last Test entered, and leave clears it only when leaving that same node.
 * visit returns true for every node.
 */
package com.apptimize;

// Tracks the test being walked for the instant tests' pass.
class TriggerTracker extends Operation<TriggerTracker, RuntimeFlags> implements Visitor {
    ActionMessage.Test current;

    @Override
    public boolean visit(RuleNode node) {
        if (node instanceof ActionMessage.Test) {
            current = (ActionMessage.Test) node;
        }
        return true;
    }

    @Override
    public void leave(RuleNode node) {
        if (node == current) {
            current = null;
        }
    }
}
