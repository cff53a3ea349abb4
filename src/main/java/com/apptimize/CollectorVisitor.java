/*
 * Adds each ActionMessage's URL templates to the collector and passes every other node through. It
 * never refuses a node, and eligibilityFilter is not read here.
 */
package com.apptimize;

// Collects the URL templates of the metadata being applied.
class CollectorVisitor implements Visitor {
    private final ResultCollector collector;
    EligibilityFilter eligibilityFilter;

    CollectorVisitor(ResultCollector collector) {
        this.collector = collector;
    }

    @Override
    public boolean visit(RuleNode node) {
        if (node instanceof ActionMessage) {
            collector.add(((ActionMessage) node).getUrlTemplates());
        }
        return true;
    }
}
