/*
 * Wraps the Class of the argument a hooked method takes; immutable once built.
 */
package com.apptimize;

// The type of the value a binding's hooked method takes.
final class HookCallType {
    private final Class<?> type;

    HookCallType(Class<?> type) {
        this.type = type;
    }

    Class<?> getType() {
        return type;
    }
}
