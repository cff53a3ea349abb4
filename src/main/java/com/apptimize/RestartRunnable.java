/*
 * Reads the engine's active ids when run is called, not when the runnable was made, and passes
 * them to its eventSyncer's sendWithIds.
 */
package com.apptimize;

// Runs once the experiments are evaluated again after a scope of attributes was cleared: queues the
// event of the user's variants with the attributes now current.
class RestartRunnable implements Runnable {
    final ExperimentEngine manager;

    RestartRunnable(ExperimentEngine manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.eventSyncer.sendWithIds(manager.getActiveIds());
    }
}
