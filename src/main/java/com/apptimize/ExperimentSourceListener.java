package com.apptimize;

// ExperimentManager2's hold on the experiment source (EventRecorder).
class ExperimentSourceListener {
    final ExperimentManager2 manager;

    ExperimentSourceListener(ExperimentManager2 manager) {
        this.manager = manager;
    }
}
