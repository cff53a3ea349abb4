package com.apptimize;

import android.graphics.drawable.Drawable;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONException;

// Makes the converters of the image properties: those that only collect the URIs a task's rules name,
// and those that give views the source's drawables of the URIs.
final class ConverterFactory {

    static TypeConverter<String, Drawable> create(final ImageSource source) {
        return new TypeConverter<String, Drawable>() {
            @Override
            public String encode(Drawable value) {
                URI uri = source.getUri(value);
                return uri == null ? null : uri.toString();
            }

            @Override
            public Drawable convert(String value) throws JSONException {
                try {
                    return source.getDrawable(new URI(value));
                } catch (URISyntaxException e) {
                    throw new JSONException(e.getMessage());
                }
            }

            @Override
            public Class<String> getType() {
                return String.class;
            }

            @Override
            public Class<Drawable> getModelType() {
                return Drawable.class;
            }
        };
    }

    static TypeConverter<String, Drawable> create(final UriCollector collector) {
        return new TypeConverter<String, Drawable>() {
            @Override
            public String encode(Drawable value) {
                return null;
            }

            @Override
            public Drawable convert(String value) throws JSONException {
                try {
                    collector.add(new URI(value));
                } catch (URISyntaxException e) {
                    throw new JSONException(e.getMessage());
                }
                return null;
            }

            @Override
            public Class<String> getType() {
                return String.class;
            }

            @Override
            public Class<Drawable> getModelType() {
                return Drawable.class;
            }
        };
    }
}
