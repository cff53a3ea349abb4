/*
 * Lets a filter visitor gate a handler visitor. The handler's own return value is ignored, so only
 * the filter can refuse a node.
 */
package com.apptimize;

// Two visitors in a row: the second sees a node only when the first accepts it, and the chain
// answers with the first one's verdict.
public class Chain implements Visitor {
    Visitor filters;
    Visitor handlers;

    public Chain(Visitor filters, Visitor handlers) {
        this.filters = filters;
        this.handlers = handlers;
    }

    @Override
    public boolean visit(RuleNode node) {
        if (!filters.visit(node)) {
            return false;
        }
        handlers.visit(node);
        return true;
    }
}
