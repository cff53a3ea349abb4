package com.apptimize;

class SendResultsRunnable implements Runnable {

    final ExperimentManager2 manager;

    SendResultsRunnable(ExperimentManager2 experimentManager) {
        manager = experimentManager;
    }

    @Override
    public void run() {
        ThreadUtils.runOn(AppContext.worker, new SendResultsTask(this));
    }
}
