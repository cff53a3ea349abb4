package com.apptimize;

import java.util.concurrent.locks.ReentrantLock;

// Keeps one setup at a time.
final class LockManager {
    private static final ReentrantLock LOCK = new ReentrantLock();

    static ReleasableLock acquire() {
        LOCK.lock();
        return new ReleasableLock(LOCK);
    }
}
