/*
 * Holds the ExperimentEngine that the experiment source reports to, fixed at construction.
 */
package com.apptimize;

// ExperimentEngine's hold on the experiment source (EventRecorder).
class ExperimentSourceListener {
    final ExperimentEngine manager;

    ExperimentSourceListener(ExperimentEngine manager) {
        this.manager = manager;
    }
}
