/*
 * A static task queue guarded by the class lock. onHooksInstalled posts each queued task to
 * AppContext.mainHandler, then empties the queue, so each task is posted once; tasks added later
 * wait for the next call.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

// Runs, on the main thread, what waits for the method hooks once HookInstaller has installed them.
final class HookAvailabilityObserver {
    private static final List<Runnable> waiting = new ArrayList<>();

    static synchronized void add(Runnable task) {
        waiting.add(task);
    }

    static synchronized void onHooksInstalled() {
        for (Runnable task : waiting) {
            AppContext.mainHandler.execute(task);
        }
        waiting.clear();
    }
}
