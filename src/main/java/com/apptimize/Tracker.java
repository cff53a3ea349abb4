package com.apptimize;

// Prepares what a Task needs (images, settings, ...) before the task is applied, then runs the thunk.
interface Tracker extends Scheduler {
    // may fetch over the network; the thunk runs when it is done
    void fetchFor(Task task, Runnable thunk);

    // uses only what is already at hand
    void loadInto(Task task, Runnable thunk);
}
