package com.apptimize;

/**
 * Resolves a name to a value; ConditionSet passes one to attribute scoring.
 */
public interface KeyValueProvider {
    public Object lookup(String name);
}
