/*
 * Each step hands the first tracker the task and a next runnable built from the remaining
 * trackers, so the trackers run one after another.
 */
package com.apptimize;

// Runs a task's work once every tracker has fetched what the task needs; a tracker that fails is
// passed over.
class SafeTrackedRunnable extends TrackedRunnable {
    private static final String TAG = SafeTrackedRunnable.class.getSimpleName();

    SafeTrackedRunnable(ListSnapshot<Tracker> trackers, Runnable runnable, Task task) {
        super(trackers, runnable, task);
    }

    @Override
    Runnable next() {
        // tail() drops the first tracker, so each link in the chain carries one fewer.
        return new SafeTrackedRunnable(trackers.tail(), runnable, task);
    }

    @Override
    void step(Tracker tracker, Runnable next) {
        try {
            tracker.fetchFor(task, next);
        } catch (RuntimeException e) {
            Logger.warn(TAG, "tracker failed: " + tracker, e);
            next.run();
        }
    }
}
