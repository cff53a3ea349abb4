package com.apptimize;

import java.util.concurrent.locks.ReentrantLock;

final class ReleasableLock {
    private final ReentrantLock lock;

    ReleasableLock(ReentrantLock lock) {
        this.lock = lock;
    }

    void release() {
        lock.unlock();
    }
}
