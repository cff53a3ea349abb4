package com.apptimize;

import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;

final class ReleasableLock {
    private final ReentrantLock lock;
    private final StartupLock lifecycle;

    ReleasableLock(ReentrantLock lock, StartupLock lifecycle) {
        this.lock = lock;
        this.lifecycle = lifecycle;
    }

    void release() {
        try {
            lifecycle.release();
        } catch (IOException e) {
            Logger.warn(StartupLock.TAG, "", e);
        } finally {
            lock.unlock();
        }
    }
}
