/*
 * run only forwards to the callback, on whatever thread runs this task.
 */
package com.apptimize;

// Runs the callback once the owner's configuration has been loaded from its store.
class SnapshotReadyTask implements Runnable {
    private final Runnable callback;

    SnapshotReadyTask(SyncManager owner, Runnable callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.run();
    }
}
