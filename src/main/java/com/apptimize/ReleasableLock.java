/*
 * Ties a ReentrantLock to a StartupLock so that one call lets go of both, the StartupLock first.
 */
package com.apptimize;

import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;

final class ReleasableLock {
    private final ReentrantLock lock;
    private final StartupLock startupLock;

    ReleasableLock(ReentrantLock lock, StartupLock startupLock) {
        this.lock = lock;
        this.startupLock = startupLock;
    }

    /**
     * The unlock sits in finally, so it always runs even when releasing the StartupLock throws; an
     * IOException there is only logged. This must run on the thread that holds the ReentrantLock,
     * because ReentrantLock.unlock throws otherwise.
     */
    void release() {
        try {
            startupLock.release();
        } catch (IOException e) {
            Logger.warn(StartupLock.TAG, "", e);
        } finally {
            lock.unlock();
        }
    }
}
