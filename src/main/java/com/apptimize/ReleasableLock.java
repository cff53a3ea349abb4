package com.apptimize;

import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;

final class ReleasableLock {
    private final ReentrantLock lock;
    private final BaseLifecycle lifecycle;

    ReleasableLock(ReentrantLock lock, BaseLifecycle lifecycle) {
        this.lock = lock;
        this.lifecycle = lifecycle;
    }

    void release() {
        try {
            lifecycle.release();
        } catch (IOException e) {
            Logger.warn(BaseLifecycle.TAG, "", e);
        } finally {
            lock.unlock();
        }
    }
}
