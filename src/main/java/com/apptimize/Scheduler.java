/*
 * Declares a component that exposes a checksum and can be started, stopped and reset.
 */
package com.apptimize;

public interface Scheduler {
    long getChecksum();
    void start();
    void stop();
    void reset();
}
