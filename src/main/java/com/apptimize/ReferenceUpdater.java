/*
 * Runs as a PreferenceEditAction: apply reads the stored id, writes a random UUID through the
 * editor only when none exists, and publishes the result through the AtomicReference so that other
 * threads can read it.
 */
package com.apptimize;

import android.content.SharedPreferences;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

// Reads the device's id from the SDK's preferences, first making one up and storing it if none is
// there, and puts it into the reference. Its key is its own: the blank hidden keys of AppEnvironment
// would put the id where verifyAppKey reads a boolean.
class ReferenceUpdater implements PreferenceEditAction {
    private static final String KEY = "deviceId";
    final AtomicReference<String> valueRef;

    ReferenceUpdater(AtomicReference<String> valueRef) {
        this.valueRef = valueRef;
    }

    @Override
    public void apply(SharedPreferences prefs, SharedPreferences.Editor editor) {
        String value = prefs.getString(KEY, null);
        if (value == null) {
            value = UUID.randomUUID().toString();
            editor.putString(KEY, value);
        }
        valueRef.set(value);
    }
}
