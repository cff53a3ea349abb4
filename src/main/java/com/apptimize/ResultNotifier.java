package com.apptimize;

// Tells the owner's result handlers of new results, on the callbacks thread.
class ResultNotifier implements Runnable {
    final SyncManager owner;
    final Payload newResultsV3;

    ResultNotifier(SyncManager owner, Payload newResultsV3) {
        this.owner = owner;
        this.newResultsV3 = newResultsV3;
    }

    @Override
    public void run() {
        new ListenerNotifier(this).run();
    }
}
