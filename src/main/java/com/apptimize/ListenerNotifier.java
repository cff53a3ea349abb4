/*
 * Runnable that passes a ResultNotifier's results to each ResultHandler registered on its owner,
 * together with the owner's active snapshot.
 */
package com.apptimize;

class ListenerNotifier implements Runnable {
    final ResultNotifier notifier;

    ListenerNotifier(ResultNotifier notifier) {
        this.notifier = notifier;
    }

    @Override
    public void run() {
        int mode = RuntimeFlags.mode;
        for (final ResultHandler handler : notifier.owner.callbacks) {
            handler.onResults(notifier.owner.getActiveSnapshot(), notifier.results);
            // A nonzero RuntimeFlags.mode stops delivery after the first handler.
            if (mode != 0) {
                break;
            }
        }
    }
}
