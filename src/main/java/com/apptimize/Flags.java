/*
 * Abstract callback given a hooked call's Method, receiver, arguments and a defaultValue; both
 * static booleans start false.
 */
package com.apptimize;

import java.lang.reflect.Method;

// A callback that HookInstaller runs when a hooked method is invoked. The two static fields are
// flags that nothing sets; left at false.
abstract class Flags {
    static boolean shortCircuit;
    static boolean bypass;

    abstract void onInvoke(Method method, Object receiver, Object[] args, Object defaultValue);
}
