/*
 * Holds static executors that are created when the class loads.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

// The threads the SDK runs its work on: one worker thread for its state, one for listener callbacks,
// and the app's main thread.
final class AppContext {
    /**
     * Set by the thread factory when the worker thread is created; volatile so that other threads
     * see the assignment.
     */
    static volatile Thread workerThread;

    static final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "sdk-worker");
            // A daemon thread, so pending work doesn't keep the process alive.
            t.setDaemon(true);
            workerThread = t;
            return t;
        }
    });
    /**
     * queue and dispatch are the same single-thread executor as worker, so tasks sent to any of
     * the three run one at a time, in the order they were submitted.
     */
    static final ExecutorService queue = worker;
    static final ExecutorService dispatch = worker;
    static final ExecutorService CALLBACKS = Executors.newSingleThreadExecutor();
    static final Executor mainHandler = new Executor() {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable r) {
            // Posts to the main looper, so the runnable runs later on the main thread and never
            // inline.
            handler.post(r);
        }
    };
}
