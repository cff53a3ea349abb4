package com.apptimize;

import java.lang.reflect.Method;

// From API 24 on, told of the probe call on GregorianCalendar: platform methods can be hooked too.
final class CalendarCallback extends MethodHook {
    @Override
    void invoke(Method method, Object receiver, Object[] args) {
        HookInstaller.checked = true;
    }
}
