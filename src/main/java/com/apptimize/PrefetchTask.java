/*
 * Downloads each URI in turn on whatever thread runs it; the set is used as given, not copied.
 */
package com.apptimize;

import java.net.URI;
import java.util.Set;

// Brings images into the disk cache in the background.
class PrefetchTask implements Runnable {
    private final ImageCache cache;
    private final Set<URI> uris;

    PrefetchTask(ImageCache cache, Set<URI> uris) {
        this.cache = cache;
        this.uris = uris;
    }

    @Override
    public void run() {
        for (URI uri : uris) {
            cache.download(uri);
        }
    }
}
