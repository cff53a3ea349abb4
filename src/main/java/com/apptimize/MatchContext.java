/*
 * Serves one view against a map of bound values that it only reads, never changes.
 */
package com.apptimize;

import android.view.View;

import java.util.Map;

import org.json.JSONException;

// The values a rule's attribute can ask of a view: its bindings' values, the bound one where the
// config has set it, else the view's own; none for a name without a binding or a value.
final class MatchContext implements KeyValueProvider {
    private final ViewHookManager hookManager;
    private final View view;
    private final Map<HookBinding<?, ?, ?>, Object> boundValues;

    MatchContext(ViewHookManager hookManager, View view, Map<HookBinding<?, ?, ?>, Object> boundValues) {
        this.hookManager = hookManager;
        this.view = view;
        this.boundValues = boundValues;
    }

    @Override
    public Object lookup(String name) {
        HookBinding<?, ?, ?> binding = hookManager.findBinding(view, name);
        if (binding == null) {
            return null;
        }
        // This tests containsKey rather than checking for null, so a binding bound to null yields
        // null instead of falling back to the view's own value.
        if (boundValues.containsKey(binding)) {
            return boundValues.get(binding);
        }
        try {
            return binding.getValue(view);
        } catch (JSONException | HookException e) {
            // A failed read counts as no value, so the rule sees null instead of an exception.
            return null;
        }
    }
}
