/*
 * Implementers only have to write visit(); leave() does nothing unless it is overridden.
 */
package com.apptimize;

// A pass over the metadata's tree of RuleNodes. visit() answers whether the node is accepted;
// leave() is told when an accepted node and its children are done.
interface Visitor {
    boolean visit(RuleNode node);

    default void leave(RuleNode node) {
    }
}
