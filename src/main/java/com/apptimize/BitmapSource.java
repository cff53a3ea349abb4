/*
 * Serves drawables from ImageLoader's drawables map and records every copy it hands out in
 * drawableUris, so that getUri can map a copy back to its URI. Both methods lock on the loader
 * object while they touch those maps.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

import java.net.URI;

// The loader's drawables, handed to views: each view gets its own drawable of the shared bitmap.
class BitmapSource implements ImageSource {
    private final ImageLoader loader;

    BitmapSource(ImageLoader loader, Object unused) {
        this.loader = loader;
    }

    @Override
    public Drawable getDrawable(URI uri) {
        synchronized (loader) {
            Drawable drawable = loader.drawables.get(uri);
            if (drawable == null) {
                // A URI the loader has no drawable for yields null.
                return null;
            }
            // newDrawable from the constant state makes a separate Drawable backed by the same
            // bitmap, so each view gets its own bounds and state. The copy, not the shared
            // original, is what gets recorded.
            Drawable copy = drawable.getConstantState().newDrawable(loader.getResources());
            loader.drawableUris.put(copy, uri);
            return copy;
        }
    }

    @Override
    public URI getUri(Drawable drawable) {
        synchronized (loader) {
            // Only copies made by getDrawable were recorded, so another drawable finds no entry.
            return loader.drawableUris.get(drawable);
        }
    }
}
