/*
 * Callers pair acquire with release. Only release declares IOException, so it is the step that can
 * fail and belongs in a finally block.
 */
package com.apptimize;

import java.io.IOException;

// The lock that the SDK holds while it starts: the process lock file where several processes share the SDK's state,
// else no lock at all.
public abstract class StartupLock {
    static final String TAG = StartupLock.class.getSimpleName();

    public abstract void acquire();

    public abstract void release() throws IOException;
}
