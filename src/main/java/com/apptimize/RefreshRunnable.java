/*
 * Wraps a single call, starting the engine's dispatcher, in a Runnable so that code which runs it
 * later needs no other link to the engine.
 */
package com.apptimize;

// Runs once the stored results are applied at start: starts the schedule of results uploads.
class RefreshRunnable implements Runnable {
    final ExperimentEngine manager;

    RefreshRunnable(ExperimentEngine manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.dispatcher.start();
    }
}
