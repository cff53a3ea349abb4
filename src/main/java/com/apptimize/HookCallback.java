/*
 * A MethodHook fired on a hooked setter call: it finds the ViewTree record for the receiving view
 * and tells it which binding changed.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

// Told when a binding's hooked setter is called: the view's record takes the change.
final class HookCallback extends MethodHook {
    private final ViewTree listener;
    private final HookBinding<?, ?, ?> binding;
    private final Method method;

    HookCallback(ViewTree listener, HookBinding<?, ?, ?> binding, Method method) {
        this.listener = listener;
        this.binding = binding;
        this.method = method;
    }

    @Override
    void invoke(Method called, Object receiver, Object[] args) {
        // The receiver is cast to View, so the hooked method must be an instance method of a View;
        // a view with no record is ignored.
        ViewRecord record = listener.find((View) receiver);
        if (record != null) {
            // Passes the method stored at construction, not called, so the record sees the method
            // this callback was made for.
            record.onBindingChanged(binding, method);
        }
    }
}
