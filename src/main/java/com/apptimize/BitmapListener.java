/*
 * Forwards each loaded bitmap, with its URI and request id, straight to the ImageLoader. The
 * second constructor argument is ignored.
 */
package com.apptimize;

import android.graphics.Bitmap;

import java.net.URI;

// Hands the bitmaps that the image cache loads over to the loader.
class BitmapListener {
    private final ImageLoader loader;

    BitmapListener(ImageLoader loader, Object unused) {
        this.loader = loader;
    }

    void onBitmapLoaded(URI uri, Bitmap bitmap, int requestId) {
        loader.onBitmapLoaded(uri, bitmap, requestId);
    }
}
