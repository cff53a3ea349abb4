/*
 * Every variable registers itself by name with VariableRegistry as it is built. value() then reads
 * it through VariableValueGetter, using the current core's options.
 */
package com.apptimize;

// A dynamic variable: its value comes from the applied configuration, else its default.
public final class ApptimizeVar<T> {
    /**
     * Type tags stored with each variable; each of the four factories passes its matching tag.
     */
    static final String STRING = "string";
    static final String INTEGER = "int";
    static final String DOUBLE = "double";
    static final String BOOLEAN = "boolean";

    final String name;
    final String type;
    /**
     * Null from all four factories.
     */
    final String className;
    final T defaultValue;

    ApptimizeVar(String name, String type, String className, T defaultValue) {
        this.name = name;
        this.type = type;
        this.className = className;
        this.defaultValue = defaultValue;
        // Registration is a side effect of construction, so every factory call registers its
        // variable before returning it.
        VariableRegistry.register(name, this);
    }

    public static ApptimizeVar<String> createString(String name, String defaultValue) {
        return new ApptimizeVar<>(name, STRING, null, defaultValue);
    }

    public static ApptimizeVar<Integer> createInteger(String name, Integer defaultValue) {
        return new ApptimizeVar<>(name, INTEGER, null, defaultValue);
    }

    public static ApptimizeVar<Double> createDouble(String name, Double defaultValue) {
        return new ApptimizeVar<>(name, DOUBLE, null, defaultValue);
    }

    public static ApptimizeVar<Boolean> createBoolean(String name, Boolean defaultValue) {
        return new ApptimizeVar<>(name, BOOLEAN, null, defaultValue);
    }

    @SuppressWarnings("unchecked")
    public T value() {
        ApptimizeCore core = Apptimize.core;
        // Before setup the core is null, so the getter receives null options. The cast to T is
        // unchecked: a value of another type surfaces as a ClassCastException where the caller
        // uses it as T.
        return (T) new VariableValueGetter(defaultValue, this, core == null ? null : core.getOptions()).getValue();
    }
}
