/*
 * Maps each property action to the view's binding for its key, replaces the node's bound values
 * with that map, then reapplies them.
 */
package com.apptimize;

import android.view.View;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

// Binds the property changes that the node's matched rules hold to the view's bindings, and applies them.
final class ValueBindingTask implements Runnable {
    private final ViewTreeNode node;
    private final View view;

    ValueBindingTask(ViewTreeNode node, View view) {
        this.node = node;
        this.view = view;
    }

    @Override
    public void run() {
        Map<HookBinding<?, ?, ?>, Object> values = new HashMap<>();
        for (PropertyAction change : node.state.getPropertyActions()) {
            HookBinding<?, ?, ?> binding = node.hookManager.findBinding(view, change.getKey());
            // Keys with no binding on this view are dropped. When two actions share one binding,
            // the later value stays.
            if (binding != null) {
                values.put(binding, change.getValue());
            }
        }
        node.boundValues = values;
        ViewTreeNode.reapplyValues(node, Collections.emptySet());
    }
}
