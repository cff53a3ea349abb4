package com.apptimize;

// Runs once the stored results are applied at start: starts the schedule of results uploads.
class RefreshRunnable implements Runnable {
    final ExperimentManager2 manager;

    RefreshRunnable(ExperimentManager2 manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.dispatcher.start();
    }
}
