/*
 * A visitor that recomputes matched for each test node it visits and leaves matched unchanged for
 * other nodes. EligibilityFilter reads the result through its contextFilter field.
 */
package com.apptimize;

// Evaluates each test's targeting conditions in the request context as the test is entered: the
// test matches when every condition holds; one that is false or cannot be evaluated leaves it out.
class ContextFilter extends Operation<ContextFilter, RuntimeFlags> implements Visitor {
    final TargetingContext context;
    boolean matched;

    ContextFilter(TargetingContext context) {
        this.context = context;
    }

    @Override
    public boolean visit(RuleNode node) {
        if (node instanceof ActionMessage.Test) {
            matched = true;
            for (Condition condition : ((ActionMessage.Test) node).conditions) {
                // Comparing against Boolean.TRUE treats a null result like false. A test with no
                // conditions stays matched.
                if (!Boolean.TRUE.equals(condition.evaluate(context))) {
                    matched = false;
                    break;
                }
            }
        }
        return true;
    }
}
