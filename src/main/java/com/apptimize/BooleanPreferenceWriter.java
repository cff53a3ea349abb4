/*
 * Captures a key and a boolean when constructed. When applied, it puts that boolean into the
 * supplied SharedPreferences editor and leaves committing to the caller.
 */
package com.apptimize;

import android.content.SharedPreferences;

class BooleanPreferenceWriter implements PreferenceEditAction {

    final PreferenceStore store;
    final String key;
    final boolean value;

    BooleanPreferenceWriter(PreferenceStore store, String key, boolean value) {
        this.store = store;
        this.key = key;
        this.value = value;
    }

    @Override
    public void apply(SharedPreferences prefs, SharedPreferences.Editor editor) {
        // Only stages the value; it reaches storage when whoever owns the editor applies or
        // commits it.
        editor.putBoolean(key, value);
    }
}
