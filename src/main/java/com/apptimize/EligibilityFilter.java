/*
 * A visitor that decides whether each node passes, using results held by ContextFilter, IdFilter
 * and NodeTracker. All three fields must be set before visit runs.
 */
package com.apptimize;

// Accepts the A/B tests that target the user and, in each, the variant the user's bucket falls in.
// Forced variant ids skip both.
class EligibilityFilter extends Operation<EligibilityFilter, RuntimeFlags> implements Visitor {
    NodeTracker nodeTracker;
    ContextFilter contextFilter;
    IdFilter idFilter;

    @Override
    public boolean visit(RuleNode node) {
        if (idFilter.isForced()) {
            return true;
        }
        if (node instanceof ActionMessage.Test) {
            return contextFilter.matched && !((ActionMessage.Test) node).instant;
        }
        // Nodes that are neither tests nor variants always pass.
        return !(node instanceof VariantInfo) || nodeTracker.isAllocated((VariantInfo) node);
    }
}
