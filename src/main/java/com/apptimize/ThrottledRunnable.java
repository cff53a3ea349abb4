/*
 * lastTime is set under the timer's lock before the task starts, so it records the start time even
 * when a run is slow.
 */
package com.apptimize;

/**
 * A RepeatingTimer's run: notes its time, so the timer can keep the interval after a restart, and
 * keeps a failing task from ending the schedule.
 */
class ThrottledRunnable implements Runnable {
    private static final String TAG = ThrottledRunnable.class.getSimpleName();

    final RepeatingTimer timer;
    final Runnable task;

    ThrottledRunnable(RepeatingTimer timer, Runnable task) {
        this.timer = timer;
        this.task = task;
    }

    @Override
    public void run() {
        synchronized (timer) {
            timer.lastTime = System.currentTimeMillis();
        }
        // Only RuntimeException is caught and logged; an Error still propagates to whatever runs
        // this.
        try {
            task.run();
        } catch (RuntimeException e) {
            Logger.error(TAG, "scheduled run failed", e);
        }
    }
}
