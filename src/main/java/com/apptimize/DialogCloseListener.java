package com.apptimize;

class DialogCloseListener implements Callback {

    final ExperimentRunner runner;

    private DialogCloseListener(ExperimentRunner runner) {
        this.runner = runner;
    }

    @Override
    public void invoke() {
        ExperimentRunner.access$3900(runner, false);
    }

    DialogCloseListener(ExperimentRunner runner, AccessMarker marker) {
        this(runner);
    }

}
