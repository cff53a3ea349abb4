/*
 * A two-way lookup between an image's URI and its Drawable; implementations decide what a miss
 * returns.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

import java.net.URI;

// Where views get the drawables of the images that the loader holds, and the URI a drawable was made from.
interface ImageSource {
    Drawable getDrawable(URI uri);

    URI getUri(Drawable drawable);
}
