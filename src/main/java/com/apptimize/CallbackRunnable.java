/*
 * Runnable adapter that, when run, asks the held registry to run its pending work.
 */
package com.apptimize;

class CallbackRunnable implements Runnable {

    final ActionRegistry runner;

    CallbackRunnable(ActionRegistry runner) {
        this.runner = runner;
    }

    @Override
    public void run() {
        runner.runPending();
    }

}
