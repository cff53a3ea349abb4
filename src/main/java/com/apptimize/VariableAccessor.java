/*
 * Static reads of a variable's fields; getValue adds the fallback to the default.
 */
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

    // the variable's current value without recording participation: the stored value, else the default
    static Object getValue(ApptimizeVar<?> var) {
        Configuration state = Apptimize.core == null ? null : Apptimize.core.getExperimentManager().getSnapshot();
        StoredValue stored = state == null ? null : state.getVariantValues().get(var.name);
        // Falls back to the default when core or its snapshot is null, when no value is stored,
        // when the variant keeps the default, or when the stored type differs. Example: stored
        // type "string" for an "int" variable gives the default.
        return stored == null || stored.useDefaultValue() || !stored.getType().equals(var.type) ? var.defaultValue : stored.getValue();
    }
}
