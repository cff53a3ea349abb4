/*
 * Runnable that applies one edit action to the SharedPreferences the store picks for the context,
 * then saves it.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A Runnable for modifying an Android SharedPreferences file.
 */
class PreferencesWriter implements Runnable {
    final PreferenceStore store;
    final Context context;
    final PreferenceEditAction modifier;

    PreferencesWriter(PreferenceStore store, Context context, PreferenceEditAction modifier) {
        this.store = store;
        this.context = context;
        this.modifier = modifier;
    }

    @Override
    public void run() {
        SharedPreferences currentPrefs = store.getPreferences(context);
        SharedPreferences.Editor editor = currentPrefs.edit();
        // The action gets both the current values and the editor, so it can read before it writes;
        // nothing is saved until commit.
        modifier.apply(currentPrefs, editor);
        // commit writes synchronously on the thread running this task.
        editor.commit();
    }
}
