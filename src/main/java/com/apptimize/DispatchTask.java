/*
 * Each instance comes from one of two constructors, and only the matching entry point works. run()
 * needs the syncer, operation and mode; call() needs the method, receiver, default value and
 * arguments. The other entry point would read null fields.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

/**
 * Runs a dispatch: as a Runnable, hands an operation from EventSyncer's queue to its handler on
 * the worker thread; as a Callable, dispatches a hooked method call through HookInstaller.
 */
class DispatchTask implements Runnable, Callable<Object> {
    private static final String TAG = DispatchTask.class.getSimpleName();

    private EventSyncer syncer;
    private Operation<?, ?> operation;
    private SendMode mode;

    private Method original;
    private Object receiver;
    private Object defaultValue;
    private Object[] args;

    DispatchTask(EventSyncer syncer, Operation<?, ?> operation, SendMode mode) {
        this.syncer = syncer;
        this.operation = operation;
        this.mode = mode;
    }

    DispatchTask(Method original, Object receiver, Object defaultValue, Object[] args) {
        this.original = original;
        this.receiver = receiver;
        this.defaultValue = defaultValue;
        this.args = args;
    }

    @Override
    public void run() {
        // Forwards to the syncer's pending handler, passing this class's tag.
        syncer.pending.invoke(TAG, operation, mode);
    }

    @Override
    public Object call() {
        // Returns whatever HookInstaller.dispatch yields for the stored call.
        return HookInstaller.dispatch(receiver, original, defaultValue, args);
    }
}
