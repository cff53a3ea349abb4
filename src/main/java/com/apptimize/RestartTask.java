package com.apptimize;

/**
 * Holds EventSyncer's queue until the SDK's setup has finished (signalReady()).
 */
class RestartTask implements Runnable {
    final EventSyncer syncer;

    RestartTask(EventSyncer syncer) {
        this.syncer = syncer;
    }

    @Override
    public void run() {
        try {
            syncer.readyLatch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
