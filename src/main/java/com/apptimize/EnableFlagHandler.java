/*
 * Hook callback that ignores the method and its arguments and only sets HookInstaller.checked to
 * true.
 */
package com.apptimize;

import java.lang.reflect.Method;

final class EnableFlagHandler extends MethodHook {

    @Override
    public void invoke(final Method method, final Object receiver, final Object[] args) {
        HookInstaller.checked = true;
    }
}
