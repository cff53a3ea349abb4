package com.apptimize;

public interface Scheduler {
    long getElapsedMillis();
    void start();
    void stop();
    void reset();
}
