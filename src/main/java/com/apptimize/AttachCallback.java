/*
 * Holds only the engine reference and adds no behavior to ApptimizeJS.
 */
package com.apptimize;

// What ExperimentEngine.attach hands its caller: the engine it is attached to.
class AttachCallback implements ApptimizeJS {
    final ExperimentEngine manager;

    AttachCallback(ExperimentEngine manager) {
        this.manager = manager;
    }
}
