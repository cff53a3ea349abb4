package com.apptimize;

// Applies the rules just tracked to the resumed Activity's views.
final class LayoutRunnable implements Runnable {
    private final LayoutApplyTask task;

    LayoutRunnable(LayoutApplyTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.runner.changeTracker.update();
    }
}
