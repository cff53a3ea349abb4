/*
 * Copies the node's bound bindings, drops the given one and reapplies the values of all the
 * others. Working on a copy leaves the node's boundValues map untouched. The view argument is not
 * kept.
 */
package com.apptimize;

import android.view.View;

import java.util.HashSet;
import java.util.Set;

// The app has set a bound property: puts the bound value of that binding back.
final class BindingSyncTask implements Runnable {
    private final ViewTreeNode node;
    private final HookBinding<?, ?, ?> binding;

    BindingSyncTask(ViewTreeNode node, HookBinding<?, ?, ?> binding, View view) {
        this.node = node;
        this.binding = binding;
    }

    @Override
    public void run() {
        Set<HookBinding<?, ?, ?>> others = new HashSet<>(node.boundValues.keySet());
        others.remove(binding);
        ViewTreeNode.reapplyValues(node, others);
    }
}
