/*
 * Decorator around another JSON type converter that carries drawable state alongside the model. On
 * encode, the delegate builds the JSON and the item then writes its state into that same object.
 * On decode, the delegate builds the item and state read from the same JSON is applied to it. The
 * model type comes from the delegate, and the encoded type is always JSONObject.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps a delegate type converter and handles encoding and decoding of custom drawables
 *
 * @param <E> type of custom drawable
 */
public class JsonModelAdapter<E extends CustomDrawable> implements TypeConverter<JSONObject,E> {
    private TypeConverter<JSONObject,E> delegate;

    public static <E extends CustomDrawable> JsonModelAdapter wrap(TypeConverter<JSONObject, E> delegate) {
        return new JsonModelAdapter<>(delegate);
    }

    private JsonModelAdapter(TypeConverter<JSONObject, E> delegate) {
        this.delegate = delegate;
    }

    @Override
    public JSONObject encode(E item) throws JSONException {
        JSONObject jsonObject = delegate.encode(item);
        // This runs after the delegate so that the state is added to the object the delegate
        // returned.
        item.writeState(jsonObject);
        return jsonObject;
    }

    @Override
    public E convert(JSONObject json) throws JSONException {
        E customDrawable = delegate.convert(json);
        customDrawable.setState(DrawableStateReader.read(json));
        return customDrawable;
    }

    @Override
    public Class<JSONObject> getType() {
        return JSONObject.class;
    }

    @Override
    public Class<? extends E> getModelType() {
        return delegate.getModelType();
    }
}
