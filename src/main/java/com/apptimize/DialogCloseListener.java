/*
 * Callback that, when invoked, calls ExperimentRunner.reapplyChanges for the held runner with
 * false.
 */
package com.apptimize;

class DialogCloseListener implements Callback {

    final ExperimentRunner runner;

    private DialogCloseListener(ExperimentRunner runner) {
        this.runner = runner;
    }

    @Override
    public void invoke() {
        ExperimentRunner.reapplyChanges(runner, false);
    }

    /**
     * The marker argument is not used; this simply delegates to the private constructor.
     */
    DialogCloseListener(ExperimentRunner runner, AccessMarker marker) {
        this(runner);
    }

}
