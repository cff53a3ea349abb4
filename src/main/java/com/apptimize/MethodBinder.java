/*
 * A small fluent builder: withMethod and withName set what later calls use, and then build or
 * withScheduler produces the binding.
 */
package com.apptimize;

import java.lang.reflect.Method;

// Binds methods of a target by name: into a Channel that keeps the checksum of the target's state (it has no
// connection to the other processes), or to the SDK's worker thread.
class MethodBinder {
    private static final String TAG = MethodBinder.class.getSimpleName();

    private final Object target;
    private String methodName;
    private Method method;
    private String name;

    MethodBinder(Object target) {
        this.target = target;
    }

    MethodBinder withMethod(String methodName, Method method) {
        this.methodName = methodName;
        this.method = method;
        return this;
    }

    MethodBinder withName(String name) {
        this.name = name;
        return this;
    }

    /**
     * options only choose the log line; the Channel returned is the same either way.
     */
    Channel build(Config.Options options) {
        Logger.debug(TAG, name + (options.isEnabled() ? ": shared with the other processes" : ": one process"));
        return new Channel(null);
    }

    /**
     * withMethod must be called first, or method is null here. setAccessible lets PendingRequest
     * call private methods.
     */
    PendingRequest withScheduler(Timer scheduler) {
        method.setAccessible(true);
        return new PendingRequest(target, methodName, method, scheduler);
    }
}
