/*
 * A StartupLock whose acquire and release do nothing, so callers use the same interface with no
 * locking taking place.
 */
package com.apptimize;

public class NoOpHandler extends StartupLock {

    @Override
    public void acquire() {
    }

    @Override
    public void release() {
    }

}
