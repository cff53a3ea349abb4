package com.apptimize;

class DeferredInitRunnable implements Runnable {

    final ExperimentManager2 manager;

    DeferredInitRunnable(ExperimentManager2 manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        BuildFlags.execute(ExperimentManager2.TAG, new ReportCallback(this));
    }

}
