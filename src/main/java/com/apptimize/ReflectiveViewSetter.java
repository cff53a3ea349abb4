/*
 * write and read derive the accessor names from the property name and look them up through
 * ReflectionUtil on every call, which relies on its cache. A missing accessor becomes a
 * SkipHookException, and a failing call becomes a HookException that carries the method's own
 * exception.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

// Reads and writes one property of a view class through its getter and setter, named after the
// property; a subclass gives its own setter where there is no plain one.
class ReflectiveViewSetter<V, O> {
    private final Class<V> valueClass;
    private final Class<O> viewClass;
    private final String name;

    ReflectiveViewSetter(Class valueClass, Class viewClass, String name) {
        this.valueClass = valueClass;
        this.viewClass = viewClass;
        this.name = name;
    }

    String getName() {
        return name;
    }

    Class<O> getType() {
        return viewClass;
    }

    // the setter, the method that is hooked to see the property change
    public Method getSetter() throws NoSuchMethodException {
        // Looked up with valueClass, so the setter's parameter may be that type or a supertype of
        // it.
        return ReflectionUtil.findMethod(viewClass, accessor("set"), valueClass);
    }

    public void write(O view, V value) {
        try {
            call(getSetter(), view, value);
        } catch (NoSuchMethodException e) {
            throw new SkipHookException(e);
        }
    }

    @SuppressWarnings("unchecked")
    V read(O view) {
        try {
            // The getter is looked up with no parameters, so this lookup is cached as well.
            return (V) call(ReflectionUtil.findMethod(viewClass, accessor("get")), view);
        } catch (NoSuchMethodException e) {
            throw new SkipHookException(e);
        }
    }

    private String accessor(String prefix) {
        // Example: "text" gives setText and getText, while an empty name gives plain set and get.
        // Locale.ROOT keeps the capitalisation the same in every device locale.
        return name.isEmpty() ? prefix : prefix + name.substring(0, 1).toUpperCase(Locale.ROOT) + name.substring(1);
    }

    private static Object call(Method method, Object view, Object... args) {
        try {
            return method.invoke(view, args);
        } catch (IllegalAccessException e) {
            throw new HookException(e);
        } catch (InvocationTargetException e) {
            // Unwrapped so that the HookException carries the exception the accessor itself threw.
            throw new HookException(e.getCause());
        }
    }
}
