/*
 * Holds one record, so registering the click triggers can run later on whatever executes this
 * Runnable.
 */
package com.apptimize;

// A view was clicked: its record registers the click triggers of its rules.
final class ViewTask implements Runnable {
    private final ViewRecord record;

    ViewTask(ViewInvocationHandler handler, ViewRecord record) {
        this.record = record;
    }

    @Override
    public void run() {
        record.applyClickTriggers();
    }
}
