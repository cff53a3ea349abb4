/*
 * Builds image-property converters on a shared base that parses URIs. The ImageSource variant maps
 * URIs to drawables and drawables back to URI strings. The UriCollector variant records each URI
 * it converts and returns null, so one conversion pass can gather every image URI without loading
 * any image.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONException;

// Makes the converters of the image properties: those that only collect the URIs a task's rules name,
// and those that give views the source's drawables of the URIs.
final class ConverterFactory {

    // an image property's converter: its JSON form is the image's URI
    private abstract static class UriConverter implements TypeConverter<String, Drawable> {
        abstract Drawable fromUri(URI uri);

        @Override
        public Drawable convert(String value) throws JSONException {
            try {
                return fromUri(new URI(value));
            } catch (URISyntaxException e) {
                // A malformed URI surfaces as a JSONException, so callers handle it like any other
                // bad property value.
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
    }

    static TypeConverter<String, Drawable> create(final ImageSource source) {
        return new UriConverter() {
            @Override
            public String encode(Drawable value) {
                URI uri = source.getUri(value);
                // A drawable the source has no URI for encodes to null.
                return uri == null ? null : uri.toString();
            }

            @Override
            Drawable fromUri(URI uri) {
                return source.getDrawable(uri);
            }
        };
    }

    static TypeConverter<String, Drawable> create(final UriCollector collector) {
        return new UriConverter() {
            @Override
            public String encode(Drawable value) {
                return null;
            }

            @Override
            Drawable fromUri(URI uri) {
                // This is a side effect only: the URI is recorded and no drawable is produced.
                collector.add(uri);
                return null;
            }
        };
    }
}
