/*
 * Runs on the upload timer's thread and only moves the work onto AppContext.worker through a
 * SendResultsTask.
 */
package com.apptimize;

class SendResultsRunnable implements Runnable {

    final ExperimentEngine manager;

    SendResultsRunnable(ExperimentEngine experimentManager) {
        manager = experimentManager;
    }

    @Override
    public void run() {
        ThreadUtils.runOn(AppContext.worker, new SendResultsTask(this));
    }
}
