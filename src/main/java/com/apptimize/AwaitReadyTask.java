/*
 * Blocks whichever thread runs it on syncer.readyLatch, with no time limit, until the latch opens.
 */
package com.apptimize;

/**
 * Holds EventSyncer's queue until the SDK's setup has finished (signalReady()).
 */
class AwaitReadyTask implements Runnable {
    final EventSyncer syncer;

    AwaitReadyTask(EventSyncer syncer) {
        this.syncer = syncer;
    }

    @Override
    public void run() {
        try {
            syncer.readyLatch.await();
        } catch (InterruptedException e) {
            // An interrupt ends the wait early, and the flag is restored rather than swallowed.
            Thread.currentThread().interrupt();
        }
    }
}
