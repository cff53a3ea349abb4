/*
 * A Runnable wrapper so that createCacheDir can be handed to a background executor.
 */
package com.apptimize;

// Prepares the image cache's directory in the background.
class PreloadTask implements Runnable {
    private final ImageCache cache;

    PreloadTask(ImageCache cache) {
        this.cache = cache;
    }

    @Override
    public void run() {
        cache.createCacheDir();
    }
}
