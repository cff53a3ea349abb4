/*
 * Carries the arguments of SyncManager.applyIfNewer so that the call can run later, on whatever
 * thread runs this task.
 */
package com.apptimize;

import java.util.Set;

// Applies the active metadata again (unless a newer one is active), then runs the callback.
class ApplyIfNewerTask implements Runnable {
    private final SyncManager owner;
    private final Task task;
    private final Payload payload;
    private final MetaMetaData metaData;
    private final Set<Long> ids;
    private final TargetingContext context;
    private final Runnable callback;

    ApplyIfNewerTask(SyncManager owner, Task task, Payload payload, MetaMetaData metaData, Set<Long> ids, TargetingContext context, Runnable callback) {
        this.owner = owner;
        this.task = task;
        this.payload = payload;
        this.metaData = metaData;
        this.ids = ids;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void run() {
        owner.applyIfNewer(task, payload, metaData, ids, context);
        // The callback runs after applyIfNewer returns, whether or not anything was applied, and
        // is skipped if applyIfNewer throws.
        callback.run();
    }
}
