/*
 * Keeps URIs in the order first added, without duplicates as judged by URI.equals. getUris returns
 * a copy, and reset empties the list.
 */
package com.apptimize;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

// Collects the image URIs that the image properties of a task's rules name.
class UriCollector {
    private final List<URI> uris = new ArrayList<URI>();

    UriCollector(ImageLoader loader, Object unused) {
    }

    void reset() {
        uris.clear();
    }

    void add(URI uri) {
        if (!uris.contains(uri)) {
            uris.add(uri);
        }
    }

    List<URI> getUris() {
        return new ArrayList<URI>(uris);
    }
}
