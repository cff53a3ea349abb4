/*
 * Used in two steps: withMethod sets the name and method and makes the method accessible, then
 * attach creates a PendingRequest for the given Timer.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * Binds a method of a target object, to be called on the SDK's worker thread through the
 * PendingRequest that attach() gives.
 */
public class WorkerRequest {
    private final Object target;
    private String name;
    private Method method;

    public WorkerRequest(Object target) {
        this.target = target;
    }

    public WorkerRequest withMethod(String name, Method method) {
        this.name = name;
        this.method = method;
        // Makes a non-public method of the target callable through reflection later on.
        method.setAccessible(true);
        return this;
    }

    /**
     * withMethod has to come first; attach copies whatever name and method are set at the moment
     * it is called.
     */
    public PendingRequest attach(Timer worker) {
        return new PendingRequest(target, name, method, worker);
    }
}
