package com.apptimize;

class CallbackRunnable implements Runnable {

    final ActionRunner runner;

    CallbackRunnable(ActionRunner runner) {
        this.runner = runner;
    }

    @Override
    public void run() {
        runner.runPending();
    }

}
