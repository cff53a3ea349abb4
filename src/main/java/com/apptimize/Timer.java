/*
 * Compares the current thread with AppContext.workerThread, posts to whatever executor it is
 * handed, and reads the wall clock rather than a monotonic one.
 */
package com.apptimize;

import java.util.concurrent.Executor;

// The SDK's worker thread and clock, for the classes that check their thread or post work.
final class Timer {
    private static final String TAG = Timer.class.getSimpleName();

    boolean isWorkerThread() {
        return Thread.currentThread() == AppContext.workerThread;
    }

    void assertCurrentThread() {
        if (!isWorkerThread()) {
            // Only warns; the caller keeps running on the wrong thread.
            Logger.warn(TAG, "not on the worker thread: " + Thread.currentThread().getName());
        }
    }

    void post(Executor target, Runnable task) {
        target.execute(task);
    }

    long now() {
        return System.currentTimeMillis();
    }
}
