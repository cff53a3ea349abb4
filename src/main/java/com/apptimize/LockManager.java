/*
 * acquire takes the in-process ReentrantLock first, then the cross-process lock, and returns both
 * in a ReleasableLock that the caller must release.
 */
package com.apptimize;

import java.io.File;
import java.util.concurrent.locks.ReentrantLock;

// Keeps one setup at a time: within the process by a lock, across the app's processes (multiprocess
// mode) by the process lock file that setup names.
final class LockManager {
    private static final ReentrantLock LOCK = new ReentrantLock();
    static File lockFile;

    static ReleasableLock acquire() {
        LOCK.lock();
        // The file lock is used only when the environment's options are enabled and lockFile has
        // been set; otherwise a NoOpHandler takes its place.
        StartupLock startupLock = Apptimize.environment.getOptions().enabled && lockFile != null
                ? new ProcessLockFile(lockFile) : new NoOpHandler();
        startupLock.acquire();
        return new ReleasableLock(LOCK, startupLock);
    }
}
