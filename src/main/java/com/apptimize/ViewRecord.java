/*
 * Lists the steps ViewTree drives on a record: refresh after it is created, then updateSource
 * followed by rebuildChildren when a view that is already known is met again.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.Set;

// The record of one view in the tree.
interface ViewRecord extends ViewNode, Value {
    void refresh();

    void updateSource(ViewNode parent, Integer index);

    void suspend();

    void refreshState();

    void rebuildChildren();

    void collectNodes(Set<ViewNode> set);

    void onBindingChanged(HookBinding<?, ?, ?> binding, Method method);

    void applyClickTriggers();

    void applyFocusTriggers();
}
