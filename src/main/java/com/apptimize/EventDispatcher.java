/*
 * add() appends under the lock and schedules a flush on the executor only when the buffer goes
 * from empty to one event; later adds wait for that flush. flush() writes the whole buffer in one
 * batch and clears it. shutdown() flushes once more, then refuses new events.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Holds the events EventSyncer built until they are written to the store, all in one transaction:
 * at once on flush(), else soon after on the executor.
 */
public class EventDispatcher {
    private static final String TAG = EventDispatcher.class.getSimpleName();

    private final Storage storage;
    private final Executor executor;
    private final List<RuntimeFlags> buffer = new ArrayList<RuntimeFlags>();
    private boolean shutdown;

    private EventDispatcher(Storage storage, Executor executor) {
        this.storage = storage;
        this.executor = executor;
    }

    static EventDispatcher create(Storage storage, Config config, Executor executor) {
        return new EventDispatcher(storage, executor);
    }

    synchronized void add(RuntimeFlags event) {
        // After shutdown, events are dropped without notice.
        if (shutdown) {
            return;
        }
        buffer.add(event);
        if (buffer.size() == 1) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    flush();
                }
            });
        }
    }

    synchronized int size() {
        return buffer.size();
    }

    synchronized void flush() {
        if (buffer.isEmpty()) {
            return;
        }
        // The lock is held through the write, so adds wait until the batch is committed.
        Batch batch = storage.database().beginWrite();
        try {
            writeTo(batch);
            batch.commit();
        } finally {
            // The batch is closed whether or not the commit succeeds.
            batch.close();
        }
        notifyChanged();
    }

    synchronized void writeTo(Batch batch) {
        for (RuntimeFlags event : buffer) {
            batch.add(event);
        }
        buffer.clear();
    }

    void notifyChanged() {
        Logger.verbose(TAG, "events stored");
    }

    synchronized void shutdown() {
        flush();
        // The flag is set after the final flush, so the last buffered events still reach the
        // store.
        shutdown = true;
    }
}
