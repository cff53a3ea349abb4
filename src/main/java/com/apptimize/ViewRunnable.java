/*
 * Holds one record and, when run, has only that record rebuild its children, whichever thread or
 * queue executes it.
 */
package com.apptimize;

// A child was added to a view group: its record looks up its children again.
final class ViewRunnable implements Runnable {
    private final ViewRecord record;

    ViewRunnable(ViewGroupInvocationHandler handler, ViewRecord record) {
        this.record = record;
    }

    @Override
    public void run() {
        record.rebuildChildren();
    }
}
