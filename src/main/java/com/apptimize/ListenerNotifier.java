package com.apptimize;

class ListenerNotifier implements Runnable {
    final ResultNotifier notifier;

    ListenerNotifier(ResultNotifier notifier) {
        this.notifier = notifier;
    }

    @Override
    public void run() {
        int mode = RuntimeFlags.mode;
        for (final ResultHandler handler : notifier.owner.handlers) {
            handler.onResults(notifier.owner.currentState(), notifier.newResultsV3);
            if (mode != 0) {
                break;
            }
        }
    }
}
