/*
 * findMethod walks from the owner up through its superclasses and returns the first declared
 * method with the name whose parameters accept the given types. It makes that method accessible
 * and remembers it in a concurrent map keyed on name, owner, first parameter type and parameter
 * count.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// Finds a method, private ones too, in a class or its superclasses, and keeps what it found.
final class ReflectionUtil {
    private static final Map<ReflectionKey, Method> found = new ConcurrentHashMap<>();

    // A parameter may be declared as a supertype of the type given; keyed by the first one only, so
    // only lookups of at most one parameter are kept.
    static Method findMethod(Class<?> owner, String name, Class<?>... paramTypes) throws NoSuchMethodException {
        // Example: lookups for setText(String) and setText(CharSequence) get different keys, even
        // when both resolve to the same method.
        ReflectionKey key = new ReflectionKey(name, owner, paramTypes.length == 0 ? null : paramTypes[0], paramTypes.length);
        Method method = found.get(key);
        if (method != null) {
            return method;
        }
        for (Class<?> type = owner; type != null; type = type.getSuperclass()) {
            for (Method candidate : type.getDeclaredMethods()) {
                if (candidate.getName().equals(name) && accepts(candidate.getParameterTypes(), paramTypes)) {
                    candidate.setAccessible(true);
                    // Lookups with two or more parameters are never stored, because the key cannot
                    // tell them apart, so they are searched every time.
                    if (paramTypes.length <= 1) {
                        found.put(key, candidate);
                    }
                    return candidate;
                }
            }
        }
        // Thrown when no class in the superclass chain declares a match; a method declared only on
        // an interface is not found.
        throw new NoSuchMethodException(owner.getName() + "." + name);
    }

    private static boolean accepts(Class<?>[] declared, Class<?>[] given) {
        if (declared.length != given.length) {
            return false;
        }
        for (int i = 0; i < declared.length; i++) {
            // Each declared type must be the given type or a supertype of it; a primitive only
            // matches itself.
            if (!declared[i].isAssignableFrom(given[i])) {
                return false;
            }
        }
        return true;
    }
}
