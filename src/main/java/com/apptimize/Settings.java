/*
 * Holds one ResultCollector, empty from create at first, which update swaps out whole. Both
 * methods lock the Settings, so a reader gets either the old collector or the new one.
 */
package com.apptimize;

// What applying the metadata set up for the next requests (the collected URL templates), read into each request context.
class Settings {
    private ResultCollector result = ResultCollector.create();

    Settings(Config config, String endpoint) {
    }

    synchronized void update(ResultCollector result) {
        this.result = result;
    }

    synchronized ResultCollector getResult() {
        return result;
    }
}
