/*
 * A process-wide singleton over one private preferences file named after this class. Reads go
 * straight to SharedPreferences, while every change is wrapped in a PreferencesWriter and run
 * under this object's lock.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

// The SDK's own SharedPreferences file; changes are written through PreferencesWriter.
final class PreferenceStore {
    private static final String FILE = PreferenceStore.class.getName();
    private static final PreferenceStore INSTANCE = new PreferenceStore();

    static PreferenceStore getInstance() {
        return INSTANCE;
    }

    SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    String getString(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    boolean getBoolean(Context context, String key, boolean defaultValue) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    void putBoolean(Context context, String key, boolean value) {
        requestValue(context, new BooleanPreferenceWriter(this, key, value));
    }

    synchronized void requestValue(Context context, PreferenceEditAction action) {
        // Runs on the caller's thread; synchronized so that two edits made through this method in
        // one process never interleave.
        new PreferencesWriter(this, context, action).run();
    }
}
