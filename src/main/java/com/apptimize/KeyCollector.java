/*
 * A Visitor that, for each ActionMessage or ActionMessage.Test node, adds to keys every key its
 * conditions reference, resolved against contextFilter's context; it returns true for every node.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

// Collects the keys (resolved URLs) that the conditions of the metadata and of its tests refer to.
class KeyCollector implements Visitor {
    final Set<String> keys = new HashSet<>();
    IdFilter idFilter;
    ContextFilter contextFilter;

    @Override
    public boolean visit(RuleNode node) {
        List<Condition> conditions = node instanceof ActionMessage ? ((ActionMessage) node).getConditions()
                : node instanceof ActionMessage.Test ? ((ActionMessage.Test) node).conditions : null;
        if (conditions != null) {
            for (Condition condition : conditions) {
                // contextFilter must be set before the walk, or this throws NullPointerException
                // at the first node with conditions.
                keys.addAll(condition.getReferencedKeys(contextFilter.context));
            }
        }
        return true;
    }
}
