/*
 * On run, the runner's view tree is updated first and only then is the screenshot of the activity
 * sent, so the screenshot is taken after the update.
 */
package com.apptimize;

import android.app.Activity;

// Applies the rules just tracked to the resumed Activity's views.
final class LayoutRunnable implements ActivityAction {
    private final LayoutApplyTask task;

    LayoutRunnable(LayoutApplyTask task) {
        this.task = task;
    }

    @Override
    public void run(Activity activity) {
        task.runner.viewTree.update();
        task.runner.sendScreenshot(activity);
    }
}
