/*
 * An implementation reads the current values from prefs and records its changes on editor.
 */
package com.apptimize;

import android.content.SharedPreferences;

// One change to the SDK's preferences, made through the editor.
interface PreferenceEditAction {
    void apply(SharedPreferences prefs, SharedPreferences.Editor editor);
}
