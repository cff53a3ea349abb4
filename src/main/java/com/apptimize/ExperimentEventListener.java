/*
 * Callback interface; ExperimentEngine calls each registered listener in the order it was added.
 */
package com.apptimize;

// Told of the experiments ExperimentEngine hands out and of the events it tracks.
interface ExperimentEventListener {
    void onExperiment(long experimentId);

    void onEvent(String name, EventCategory category, java.util.Map<String, Object> params);
}
