/*
 * Pairs a ReflectiveViewSetter with a TypeConverter so that a view property can be read out as
 * JSON and written back from JSON. A read goes view, getter, converter.encode; a write goes value,
 * cast to the converter's JSON type, converter.convert, setter. The hooked setter Method is stored
 * separately through setMethod.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

// A view property that the config can set, by name: the property of a view class (the target) and
// the converter between the config's JSON value (S) and the property's value (T). Bound values are
// kept in their JSON form.
public class HookBinding<S, T, V> {
    // keys as ViewTreeNode reads a binding's data (hidden strings: blank)
    private static final String NAME_KEY = "";
    private static final String VALUE_KEY = "";

    private final ReflectiveViewSetter<T, V> target;
    private final TypeConverter<S, T> converter;
    private Method method;

    HookBinding(ReflectiveViewSetter<T, V> target, TypeConverter<S, T> converter) {
        this.target = target;
        this.converter = converter;
    }

    // the binding of the property by that name of the view class, through its getter and setter
    static <S, T> HookBinding<S, T, View> find(String name, TypeConverter<S, T> converter, Class<? extends View> viewClass) {
        // A new setter is built on every call, from the converter's model type, the view class and
        // the name; nothing is cached here.
        return new HookBinding<S, T, View>(new ReflectiveViewSetter<T, View>(converter.getModelType(), viewClass, name), converter);
    }

    public String getName() {
        return target.getName();
    }

    ReflectiveViewSetter<T, V> getTarget() {
        return target;
    }

    HookCallType getCallType() {
        return new HookCallType(converter.getModelType());
    }

    // the hooked setter
    void setMethod(Method method) {
        this.method = method;
    }

    Method getMethod() {
        return method;
    }

    @SuppressWarnings("unchecked")
    public Object getValue(View view) throws JSONException {
        // The cast to V is erased and not checked here, so a view of the wrong class fails, if at
        // all, inside target.read.
        return converter.encode(target.read((V) view));
    }

    @SuppressWarnings("unchecked")
    public void setValue(View view, Object value) {
        try {
            // Class.cast lets null through and throws ClassCastException for any other value not
            // of the converter's type; only JSONException is wrapped in HookException, so a
            // ClassCastException reaches the caller as is.
            target.write((V) view, converter.convert(converter.getType().cast(value)));
        } catch (JSONException e) {
            throw new HookException(e);
        }
    }

    JSONObject getViewData(View view) throws JSONException {
        Object value = getValue(view);
        // A null value becomes JSONObject.NULL because JSONObject.put with null removes the key
        // instead of storing it.
        return new JSONObject().put(NAME_KEY, getName()).put(VALUE_KEY, value == null ? JSONObject.NULL : value);
    }
}
