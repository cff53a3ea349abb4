/*
 * Queues numeric ids from any thread and has them enrolled with ExperimentEngine in batches on the
 * worker thread.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

// Records participation for the ids that the matched views' actions register; off the main thread,
// in batches.
final class ActionRegistry {
    private final ExperimentEngine engine;
    private final List<Long> pending = new ArrayList<>();

    ActionRegistry(ExperimentEngine engine) {
        this.engine = engine;
    }

    // only an id (a number) is recorded
    synchronized void register(Object value) {
        if (value instanceof Number) {
            pending.add(((Number) value).longValue());
            // Only an id that goes into an empty queue schedules a task, and later ids join the
            // same batch. Registering 5, 7 and 9 before the worker runs schedules one task that
            // enrolls all three.
            if (pending.size() == 1) {
                AppContext.worker.execute(new CallbackRunnable(this));
            }
        }
    }

    void runPending() {
        List<Long> ids;
        synchronized (this) {
            // The queue is copied and cleared under the lock and enrolled outside it, so register
            // never waits on enrollId.
            ids = new ArrayList<>(pending);
            pending.clear();
        }
        for (Long id : ids) {
            engine.enrollId(id);
        }
    }
}
