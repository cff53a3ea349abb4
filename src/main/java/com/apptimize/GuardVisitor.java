/*
 * The constructor sets none of the three filter fields and visit reads none of them; the only node
 * it rejects is an ActionMessage.Test.
 */
package com.apptimize;

// Lets the metadata's root and the variants that the filters accepted through to the visitors
// behind it; tests stop here.
class GuardVisitor implements Visitor {
    ContextFilter contextFilter;
    IdFilter idFilter;
    EligibilityFilter eligibilityFilter;

    GuardVisitor(Object unused) {
    }

    @Override
    public boolean visit(RuleNode node) {
        return !(node instanceof ActionMessage.Test);
    }
}
