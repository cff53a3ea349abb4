/*
 * Catches Throwable, errors included, so the caller gets either the task's value or defaultValue
 * instead of an exception.
 */
package com.apptimize;

import java.util.concurrent.Callable;

// Runs a task so that its failure is logged and the default returned instead.
final class SafeInvoker {
    static <T> T run(String tag, T defaultValue, Callable<T> task) {
        try {
            return task.call();
        } catch (Throwable t) {
            Logger.logException(tag, "", t);
            return defaultValue;
        }
    }
}
