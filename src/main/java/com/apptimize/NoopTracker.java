/*
 * Both fetchFor and loadInto run the thunk at once on the caller's thread; start, stop and reset
 * do nothing.
 */
package com.apptimize;

// The default tracker where views are not hooked: a task needs nothing prepared, it runs at once.
final class NoopTracker implements Tracker {
    @Override
    public void fetchFor(Task task, Runnable thunk) {
        thunk.run();
    }

    @Override
    public void loadInto(Task task, Runnable thunk) {
        thunk.run();
    }

    @Override
    public long getChecksum() {
        // A constant checksum, since there is no tracked state that could change.
        return 0;
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void reset() {
    }
}
