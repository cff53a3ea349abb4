package com.apptimize;

class ConfigRefreshRunnable implements Runnable {

    final ExperimentManager2 manager;

    ConfigRefreshRunnable(ExperimentManager2 experimentManager) {
        manager = experimentManager;
    }

    @Override
    public void run() {
        ThreadUtils.runOn(AppContext.worker, new ConfigRefreshTask(this));
    }
}
