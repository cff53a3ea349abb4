package com.apptimize;

/**
 * Static entry point that forwards an instrumented method invocation to the hook
 * registered under the given id.
 */
public class bbb {
    public static Object bbb(Object caller, long hookId, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6) {
        return HookInstaller.invokeHooked(caller, HookedMethods.lookup(Long.valueOf(hookId)), arg1, arg2, arg3, arg4, arg5, arg6);
    }
}
