/*
 * Installs callbacks on View.performClick and ViewGroup.addView once, when the tracker is
 * constructed. Each handler is given this tracker, which is how it reaches the record tree and the
 * ActivityRunner.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

// Hooks the views' clicks and the children added to view groups, and takes each to the view's record.
final class ViewEventTracker {
    static final String TAG = ViewEventTracker.class.getSimpleName();
    final ViewTree viewRegistry;
    final ActivityRunner runner;

    ViewEventTracker(ViewTree viewRegistry, ActivityRunner runner) {
        this.viewRegistry = viewRegistry;
        this.runner = runner;
        HookInstaller.registerCallbackForClass(View.class, "performClick", new ViewInvocationHandler(this));
        HookInstaller.registerCallbackForClass(ViewGroup.class, "addView", new ViewGroupInvocationHandler(this));
    }
}
