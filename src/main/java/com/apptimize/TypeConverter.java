/*
 * getType reports the JSON class S. getModelType reports a class of T values, which may be a
 * subclass.
 */
package com.apptimize;

import org.json.JSONException;

// Converts between a value's JSON form (S, as the config holds it) and its model form (T, as a
// view property takes it).
public interface TypeConverter<S, T> {
    S encode(T value) throws JSONException;

    T convert(S value) throws JSONException;

    Class<S> getType();

    Class<? extends T> getModelType();
}
