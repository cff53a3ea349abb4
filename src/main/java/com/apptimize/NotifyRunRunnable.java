/*
 * Holds the arguments for one notifyRunListener call, so the call can be handed to another thread
 * or queue and made later.
 */
package com.apptimize;

// Tells the run listener, off the caller's lock, that an experiment ran.
class NotifyRunRunnable implements Runnable {
    final ExperimentEngine manager;
    final Experiment experiment;
    final boolean firstRun;

    NotifyRunRunnable(ExperimentEngine manager, Experiment experiment, boolean firstRun) {
        this.manager = manager;
        this.experiment = experiment;
        this.firstRun = firstRun;
    }

    @Override
    public void run() {
        manager.notifyRunListener(experiment, firstRun);
    }
}
