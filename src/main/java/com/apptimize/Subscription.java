/*
 * Adapts a Runnable to a TimerTask so a timer can schedule it. TimerTask.cancel stops any further
 * runs.
 */
package com.apptimize;

import java.util.TimerTask;

// A runnable subscribed to a ClientContext: run on each of its checks until cancelled.
class Subscription extends TimerTask {
    private final Runnable runnable;

    Subscription(Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        runnable.run();
    }
}
