/*
 * Logs at debug level the binding's name, the called method and the binding's own method, with a
 * fresh Throwable so the current call stack is printed.
 */
package com.apptimize;

import java.lang.reflect.Method;

// Logs, with its stack, a call that changed a bound property.
final class BindingTracer {
    private static final String TAG = BindingTracer.class.getSimpleName();

    static void trace(HookBinding<?, ?, ?> binding, Method method) {
        Logger.debug(TAG, binding.getName() + ": " + method + " / " + binding.getMethod(), new Throwable());
    }
}
