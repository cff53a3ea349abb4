/*
 * Adds nothing to the wrapped executor: each task goes straight to its execute, keeping that
 * executor's ordering and threads.
 */
package com.apptimize;

import java.util.concurrent.Executor;

// Runs tasks on the executor it was given.
final class TaskQueue implements Executor {
    private final Executor executor;

    TaskQueue(Executor executor) {
        this.executor = executor;
    }

    @Override
    public void execute(Runnable task) {
        executor.execute(task);
    }
}
