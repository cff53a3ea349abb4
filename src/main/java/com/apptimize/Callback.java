package com.apptimize;

// Told each time ExperimentManager2 has applied new results.
interface Callback {
    void invoke();
}
