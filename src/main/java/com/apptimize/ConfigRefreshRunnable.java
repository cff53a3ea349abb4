package com.apptimize;

class ConfigRefreshRunnable implements Runnable {

    final ExperimentEngine manager;

    ConfigRefreshRunnable(ExperimentEngine experimentManager) {
        manager = experimentManager;
    }

    @Override
    public void run() {
        ThreadUtils.runOn(AppContext.worker, new ConfigRefreshTask(this));
    }
}
