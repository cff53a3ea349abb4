/*
 * Holds the DeferredInitRunnable only to reach its engine, and calls persistRemoteIds on that
 * engine when the callback runs.
 */
package com.apptimize;

// Persists the ids the dashboard enabled, once an update has been applied.
final class ReportCallback implements Runnable {
    final DeferredInitRunnable owner;

    ReportCallback(DeferredInitRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.manager.persistRemoteIds();
    }
}
