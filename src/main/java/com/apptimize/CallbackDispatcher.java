/*
 * Takes the request's runnables out of loader.callbacks and runs them in order on the calling
 * thread.
 */
package com.apptimize;

import java.util.List;

// Runs the callbacks of a finished image request on the main thread.
class CallbackDispatcher implements Runnable {
    private final ImageLoader loader;
    private final int requestId;

    CallbackDispatcher(ImageLoader loader, int requestId) {
        this.loader = loader;
        this.requestId = requestId;
    }

    @Override
    public void run() {
        List<Runnable> thunks = loader.callbacks.remove(requestId);
        // The list is removed before it is run, so a second dispatch for the same id, or one with
        // nothing registered, finds nothing and returns.
        if (thunks == null) {
            return;
        }
        for (Runnable thunk : thunks) {
            thunk.run();
        }
    }
}
