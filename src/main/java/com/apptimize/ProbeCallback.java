/*
 * Any call that reaches invoke sets HookInstaller.hooksReady, whatever the method, receiver and
 * arguments.
 */
package com.apptimize;

import java.lang.reflect.Method;

// Told of the call to HookProbe.a(..): hooked calls reach their callbacks.
final class ProbeCallback extends MethodHook {
    @Override
    void invoke(Method method, Object receiver, Object[] args) {
        HookInstaller.hooksReady = true;
    }
}
