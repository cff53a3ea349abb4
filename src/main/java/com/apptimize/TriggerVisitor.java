/*
 * Reads the current test from triggerTracker and the match from contextFilter. Both must be
 * assigned, and must walk the same nodes alongside this visitor, before its first visit.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

// Applies the variants of the instant tests that target the user: their values need no enrolment.
class TriggerVisitor implements Visitor {
    private final Map<String, StoredValue> triggerValues;
    private final Map<String, Long> keyIndex;
    private final List<Rule> rules;
    TriggerTracker triggerTracker;
    ContextFilter contextFilter;

    TriggerVisitor(Map<String, StoredValue> triggerValues, Map<String, Long> keyIndex, List<Rule> rules, Config config) {
        this.triggerValues = triggerValues;
        this.keyIndex = keyIndex;
        this.rules = rules;
    }

    @Override
    public boolean visit(RuleNode node) {
        ActionMessage.Test test = triggerTracker.current;
        // Later variants overwrite earlier values for the same name in triggerValues and keyIndex,
        // while their rules are appended to the list.
        if (node instanceof VariantInfo && test != null && test.instant && contextFilter.matched) {
            ((VariantInfo) node).applyTo(triggerValues, keyIndex, rules);
        }
        return true;
    }
}
