/*
 * Wraps a reflective call in a Runnable that logs instead of throwing when the method is
 * inaccessible or throws. invoke checks the thread on every call: a caller already on the worker
 * has the call done before invoke returns, while any other caller only queues it.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls a bound method on the worker thread: at once when already there, else posted to it.
 */
public class PendingRequest {
    private static final String TAG = PendingRequest.class.getSimpleName();

    private final Object target;
    private final String name;
    private final Method method;
    private final Timer worker;

    PendingRequest(Object target, String name, Method method, Timer worker) {
        this.target = target;
        this.name = name;
        this.method = method;
        this.worker = worker;
    }

    public void invoke(final String reason, final Object... args) {
        Runnable call = new Runnable() {
            @Override
            public void run() {
                try {
                    method.invoke(target, args);
                } catch (IllegalAccessException e) {
                    // The log message is the bound name followed directly by reason.
                    Logger.error(TAG, name + reason, e);
                } catch (InvocationTargetException e) {
                    Logger.error(TAG, name + reason, e.getCause());
                }
            }
        };
        if (worker.isWorkerThread()) {
            call.run();
        } else {
            worker.post(AppContext.worker, call);
        }
    }
}
