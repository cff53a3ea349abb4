/*
 * Activity callback that ignores the activity it receives and shows the captured dialog event
 * through the runner's view tree.
 */
package com.apptimize;

import android.app.Activity;

class PopupActivityListener implements ActivityAction {

    final ExperimentRunner runner;
    final DialogEvent popup;

    PopupActivityListener(ExperimentRunner runner, DialogEvent popup) {
        this.runner = runner;
        this.popup = popup;
    }

    @Override
    public void run(Activity activity) {
        runner.viewTree.show(popup);
    }

}
