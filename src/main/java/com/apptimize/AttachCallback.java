package com.apptimize;

// What ExperimentManager2.attach hands its caller: the engine it is attached to.
class AttachCallback implements ApptimizeJS {
    final ExperimentManager2 manager;

    AttachCallback(ExperimentManager2 manager) {
        this.manager = manager;
    }
}
