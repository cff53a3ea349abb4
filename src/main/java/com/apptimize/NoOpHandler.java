package com.apptimize;

public class NoOpHandler extends BaseLifecycle {

    @Override
    public void acquire() {
    }

    @Override
    public void release() {
    }

}
