/*
 * Captures the four arguments at construction, so the applyMetaData call can be queued and made
 * later, unchanged, on whichever thread runs it.
 */
package com.apptimize;

// Hands new metadata to ExperimentEngine.applyMetaData on its executor.
class TrackAsyncRunnable implements Runnable {
    final ExperimentEngine manager;
    final ActionMessage action;
    final String name;
    final String detail;
    final boolean force;

    TrackAsyncRunnable(ExperimentEngine manager, ActionMessage action, String name, String detail, boolean force) {
        this.manager = manager;
        this.action = action;
        this.name = name;
        this.detail = detail;
        this.force = force;
    }

    @Override
    public void run() {
        manager.applyMetaData(action, name, detail, force);
    }
}
