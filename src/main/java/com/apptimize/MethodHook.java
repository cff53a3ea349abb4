/*
 * Both entry points funnel into invoke: onInvoke passes the call's arguments, while apply passes
 * none and returns the default value unchanged.
 */
package com.apptimize;

import java.lang.reflect.Method;

// A hook on a method: as a callback it is told of each call; as a replacement it also gives the result.
abstract class MethodHook extends Flags {
    abstract void invoke(Method method, Object receiver, Object[] args);

    @Override
    void onInvoke(Method method, Object receiver, Object[] args, Object defaultValue) {
        invoke(method, receiver, args);
    }

    Object apply(Method method, Object receiver, Object defaultValue) {
        invoke(method, receiver, new Object[0]);
        return defaultValue;
    }
}
