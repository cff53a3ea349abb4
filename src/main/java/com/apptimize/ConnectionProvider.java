/*
 * Posts one callback to the main looper for whichever EventHandler is registered. The handler
 * field is read when the runnable runs, so register() must come first.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;

// Lets the realtime link open: start() hands the registered handler its event on the main thread,
// once the work in progress there (the SDK's setup) is done; stop() withdraws an event not yet handed.
public class ConnectionProvider {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private EventHandler handler;

    private final Runnable event = new Runnable() {
        @Override
        public void run() {
            handler.onEvent();
        }
    };

    public synchronized void register(EventHandler handler) {
        this.handler = handler;
    }

    public synchronized void start() {
        // Removing before posting keeps at most one callback pending, however often start() is
        // called.
        mainHandler.removeCallbacks(event);
        mainHandler.post(event);
    }

    public synchronized void stop() {
        mainHandler.removeCallbacks(event);
    }
}
