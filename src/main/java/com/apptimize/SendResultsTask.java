/*
 * Reaches the engine through its owner and calls sendPendingRequest on whatever thread runs it,
 * which is AppContext.worker when SendResultsRunnable posts it.
 */
package com.apptimize;

// Sends the results that are waiting.
final class SendResultsTask implements Runnable {
    final SendResultsRunnable owner;

    SendResultsTask(SendResultsRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.manager.sendPendingRequest();
    }
}
