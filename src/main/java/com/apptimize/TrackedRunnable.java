/*
 * Each run hands the first tracker a continuation: a new TrackedRunnable over the remaining
 * trackers. Example: trackers [A, B] give A.loadInto, then B.loadInto, then the work itself. A
 * tracker that never calls its thunk stops the chain, and the work never runs.
 */
package com.apptimize;

// Runs a task's work once every tracker has loaded what the task needs, one tracker after another.
class TrackedRunnable implements Runnable {
    final ListSnapshot<Tracker> trackers;
    final Runnable runnable;
    final Task task;

    TrackedRunnable(ListSnapshot<Tracker> trackers, Runnable runnable, Task task) {
        this.trackers = trackers;
        this.runnable = runnable;
        this.task = task;
    }

    @Override
    public void run() {
        if (trackers.isEmpty()) {
            runnable.run();
        } else {
            step(trackers.head(), next());
        }
    }

    Runnable next() {
        return new TrackedRunnable(trackers.tail(), runnable, task);
    }

    void step(Tracker tracker, Runnable next) {
        tracker.loadInto(task, next);
    }
}
