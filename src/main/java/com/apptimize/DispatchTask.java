package com.apptimize;

/**
 * Hands an operation from EventSyncer's queue to its handler on the worker thread.
 */
class DispatchTask implements Runnable {
    private static final String TAG = DispatchTask.class.getSimpleName();

    private final EventSyncer syncer;
    private final Operation<?, ?> operation;
    private final SendMode mode;

    DispatchTask(EventSyncer syncer, Operation<?, ?> operation, SendMode mode) {
        this.syncer = syncer;
        this.operation = operation;
        this.mode = mode;
    }

    @Override
    public void run() {
        syncer.pending.invoke(TAG, operation, mode);
    }
}
