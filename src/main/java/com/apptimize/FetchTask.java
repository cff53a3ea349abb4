/*
 * Runnable that, once an executor runs it, asks the ImageCache to load the image at uri, passing
 * requestId along unchanged.
 */
package com.apptimize;

import java.net.URI;

// Loads one image from the disk cache or the network in the background.
class FetchTask implements Runnable {
    private final ImageCache cache;
    private final URI uri;
    private final int requestId;

    FetchTask(ImageCache cache, URI uri, int requestId) {
        this.cache = cache;
        this.uri = uri;
        this.requestId = requestId;
    }

    @Override
    public void run() {
        cache.loadImage(uri, requestId);
    }
}
