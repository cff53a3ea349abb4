/*
 * Binds the arguments of ExperimentEngine.applyState so that it can run later as a Runnable.
 */
package com.apptimize;

// Runs once SyncManager has applied the stored results: updates ExperimentEngine's state, then the caller's callback.
class ApplyStateCallback implements Runnable {
    final ExperimentEngine manager;
    final boolean updateRules;
    final Payload metricsData;
    final Runnable callback;

    ApplyStateCallback(ExperimentEngine manager, boolean updateRules, Payload metricsData, Runnable callback) {
        this.manager = manager;
        this.updateRules = updateRules;
        this.metricsData = metricsData;
        this.callback = callback;
    }

    @Override
    public void run() {
        manager.applyState(updateRules, metricsData);
        // The caller's callback runs only after applyState returns; an exception there skips it.
        callback.run();
    }
}
