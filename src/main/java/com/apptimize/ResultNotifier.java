/*
 * Keeps the owner and payload in package-visible fields, then hands itself to a new
 * ListenerNotifier and runs that directly.
 */
package com.apptimize;

// Tells the owner's result handlers of new results, on the callbacks thread.
class ResultNotifier implements Runnable {
    final SyncManager owner;
    final Payload results;

    ResultNotifier(SyncManager owner, Payload results) {
        this.owner = owner;
        this.results = results;
    }

    @Override
    public void run() {
        new ListenerNotifier(this).run();
    }
}
