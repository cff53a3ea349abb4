package com.apptimize;

// Reads a variable's parts for the SDK.
final class VariableAccessor {
    static <T> T getDefaultValue(ApptimizeVar<T> var) {
        return var.defaultValue;
    }

    static String getName(ApptimizeVar<?> var) {
        return var.name;
    }

    static String getKey(ApptimizeVar<?> var) {
        return var.name;
    }

    static String getType(ApptimizeVar<?> var) {
        return var.type;
    }

    static String getClassName(ApptimizeVar<?> var) {
        return var.className;
    }

    static Object getValue(ApptimizeVar<?> var) {
        return var.value();
    }
}
