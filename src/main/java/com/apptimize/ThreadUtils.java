/*
 * Saves a queue hop only for the SDK worker. Any other executor always gets the task through
 * execute, even when called from its own thread.
 */
package com.apptimize;

import java.util.concurrent.Executor;

final class ThreadUtils {
    // runs the task at once when already on the executor's thread, else hands it over
    static void runOn(Executor executor, Runnable task) {
        if (executor == AppContext.worker && Thread.currentThread() == AppContext.workerThread) {
            task.run();
        } else {
            executor.execute(task);
        }
    }
}
