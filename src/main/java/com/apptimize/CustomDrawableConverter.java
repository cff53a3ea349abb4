/*
 * Round-trips a CustomDrawable through a JSON object that holds its color as an int. Only the
 * color is carried; the drawable state is not encoded here.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// Converts a CustomDrawable from and to its JSON description, its colour.
final class CustomDrawableConverter implements TypeConverter<JSONObject, CustomDrawable> {
    private static final String COLOR_KEY = "color";

    @Override
    public JSONObject encode(CustomDrawable value) throws JSONException {
        return new JSONObject().put(COLOR_KEY, value.getColor());
    }

    @Override
    public CustomDrawable convert(JSONObject value) throws JSONException {
        // getInt throws JSONException when the color key is missing or not numeric.
        return new CustomDrawable(value.getInt(COLOR_KEY));
    }

    @Override
    public Class<JSONObject> getType() {
        return JSONObject.class;
    }

    @Override
    public Class<CustomDrawable> getModelType() {
        return CustomDrawable.class;
    }
}
