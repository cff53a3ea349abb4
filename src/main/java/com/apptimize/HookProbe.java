/*
 * a returns its argument unchanged, null included.
 */
package com.apptimize;

// The method HookInstaller hooks and calls to check that hooked calls reach their callbacks.
final class HookProbe {
    static String a(String value) {
        return value;
    }
}
