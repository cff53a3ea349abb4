/*
 * Forwards each global layout pass of an Android view tree to the runner's view tree update.
 */
package com.apptimize;

import android.view.ViewTreeObserver;

class GlobalLayoutObserver implements ViewTreeObserver.OnGlobalLayoutListener {
    final ExperimentRunner runner;

    GlobalLayoutObserver(ExperimentRunner runner) {
        this.runner = runner;
    }

    @Override
    public void onGlobalLayout() {
        runner.viewTree.update();
    }
}
