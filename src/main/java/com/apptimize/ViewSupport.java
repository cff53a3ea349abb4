/*
 * When this returns true, ViewTree builds a ViewChildCollector for the group instead of a
 * ViewTreeNode.
 */
package com.apptimize;

import android.view.ViewGroup;

// The adapter views, whose children ViewChildCollector indexes by adapter position.
final class ViewSupport {
    static boolean isSupported(ViewGroup view) {
        return AdapterViewClasses.listViewClass.isInstance(view) || AdapterViewClasses.adapterViewAnimatorClass.isInstance(view);
    }
}
