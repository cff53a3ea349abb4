/*
 * Writes into maps, sets and a list shared with its caller, adding to them on each accepted
 * variant without clearing them. The test-or-variant decision comes from the VisitCounter in
 * visitCounter, which must be assigned before the first visit. The check expects that counter to
 * have already counted the current node, so on each node the counter's visit has to run before
 * this one.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

// Assigns the first accepted variant of each test: its values, the variant each value name comes
// from, its rules and its id. The user's entry for the variant is kept from the previous results.
class VariantVisitor implements Visitor {
    private final Map<Long, VariantInfo> payloadVariants;
    private final Map<Long, VariantInfo> appliedVariants;
    private final Set<Long> variantIds;
    private final Map<String, StoredValue> variantValues;
    private final Map<String, Long> keyIndex;
    private final List<Rule> rules;
    VisitCounter visitCounter;
    EligibilityFilter eligibilityFilter;

    VariantVisitor(Map<Long, VariantInfo> payloadVariants, Map<Long, VariantInfo> appliedVariants, Set<Long> variantIds,
                   Map<String, StoredValue> variantValues, Map<String, Long> keyIndex, List<Rule> rules, Config config) {
        this.payloadVariants = payloadVariants;
        this.appliedVariants = appliedVariants;
        this.variantIds = variantIds;
        this.variantValues = variantValues;
        this.keyIndex = keyIndex;
        this.rules = rules;
    }

    @Override
    public boolean visit(RuleNode node) {
        if (!(node instanceof VariantInfo)) {
            // Nodes that are not variants, tests among them, are accepted so that the pass goes on
            // into their children.
            return true;
        }
        // With the counter already incremented for this node, count is 1 for the first variant
        // under a test and 2 or more for later ones. Refusing the later ones keeps their values
        // from overwriting the first variant's values in variantValues.
        if (visitCounter.count != 1) {
            return false;
        }
        VariantInfo variant = (VariantInfo) node;
        VariantInfo previous = payloadVariants.get(variant.getId());
        appliedVariants.put(variant.getId(), previous != null ? previous : variant);
        variantIds.add(variant.getId());
        variant.applyTo(variantValues, keyIndex, rules);
        return true;
    }
}
