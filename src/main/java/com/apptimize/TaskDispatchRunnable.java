/*
 * When run, forwards the wrapped task to the runner's postNow, so scheduling this runnable defers
 * that call.
 */
package com.apptimize;

class TaskDispatchRunnable implements Runnable {

    final ActivityRunner runner;
    final Runnable task;

    TaskDispatchRunnable(ActivityRunner runner, Runnable task) {
        this.runner = runner;
        this.task = task;
    }

    @Override
    public void run() {
        runner.postNow(task);
    }

}
