package com.apptimize;

/**
 * Runs the expected-activity check of the enclosing {@link ActivityRunnable}.
 */
class ExpectedActivityRunner implements Runnable {
    final ActivityRunnable runnable;

    ExpectedActivityRunner(ActivityRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        runnable.activityRunner.drainQueue(runnable.expectedActivity);
    }
}
