/*
 * When run, passes ExperimentEngine.TAG and a new ReportCallback built around this runnable to
 * BuildFlags.execute.
 */
package com.apptimize;

class DeferredInitRunnable implements Runnable {

    final ExperimentEngine manager;

    DeferredInitRunnable(ExperimentEngine manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        BuildFlags.execute(ExperimentEngine.TAG, new ReportCallback(this));
    }

}
