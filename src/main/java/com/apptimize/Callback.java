/*
 * A single no-argument hook; ConfigChangeListener invokes each registered one in turn.
 */
package com.apptimize;

// Told each time ExperimentEngine has applied new results.
interface Callback {
    void invoke();
}
