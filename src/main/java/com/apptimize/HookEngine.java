/*
 * In the code here, prepare and verify always return false and hook only registers the method with
 * HookedMethods, taking no account of nArgs or passReceiver; the constructor keeps nothing from
 * its bridge class.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * STAND-IN for the device-level method-hooking engine. On a device, its embedded native bridge
 * (a jar, Base64, loaded by HookInstaller) patches a runtime method so that each call also reaches
 * bbb.bbb(..). That runtime is not here: the bridge below is empty, so HookInstaller cannot load it,
 * and this class patches nothing. It only lets the project's code run: prepare and verify answer
 * false, hook records the method's id as the bridge would.
 */
final class HookEngine {
    // the embedded bridge: its jar (Base64) and the hash that names its file
    static final String BRIDGE_JAR = "";
    static final String BRIDGE_HASH = "";

    HookEngine(Class<?> bridge) {
    }

    boolean prepare(boolean bypassCache) {
        return false;
    }

    void hook(Method method, int nArgs, boolean passReceiver) {
        // The id that HookedMethods assigns is dropped here; lookups by id go to HookedMethods
        // directly.
        HookedMethods.register(method);
    }

    boolean verify() {
        return false;
    }
}
