/*
 * create() returns a new importer whatever its arguments. start() only writes a debug log line and
 * reads or writes no events.
 */
package com.apptimize;

import android.content.Context;

// Imports the events of an analytics library found in the app into the SDK's events. Stand-in: no
// such library is part of this build, so start() finds none and imports nothing.
final class EventImporter {
    private static final String TAG = EventImporter.class.getSimpleName();

    static EventImporter create(Context context, ApptimizeCore core) {
        return new EventImporter();
    }

    void start() {
        Logger.debug(TAG, "no analytics library to import events from");
    }
}
