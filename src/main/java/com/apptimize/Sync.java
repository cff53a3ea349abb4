/*
 * Only writes an info log line under its class tag; it keeps no state.
 */
package com.apptimize;

// The dashboard's live session: start() marks its start, when the SDK begins sending to it.
final class Sync {
    private static final String TAG = Sync.class.getSimpleName();

    static void start() {
        Logger.info(TAG, "");
    }
}
