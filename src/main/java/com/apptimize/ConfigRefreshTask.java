package com.apptimize;

// Sends the results that are waiting.
final class ConfigRefreshTask implements Runnable {
    final ConfigRefreshRunnable owner;

    ConfigRefreshTask(ConfigRefreshRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.manager.sendPendingRequest();
    }
}
