/*
 * Ages cached image files by their modification time. Loads and accesses both stamp a file with
 * the current time, and flush() deletes every file in the cache directory older than the cutoff.
 * File paths come from the loader's ImageCache.
 */
package com.apptimize;

import java.io.File;
import java.net.URI;

// The index of the images on disk: every use of a cached image touches its file; a flush evicts the images that no
// request has used for MAX_AGE_MS.
class DiskCache {
    /**
     * 30 days is 30*24*60*60*1000 = 2,592,000,000 ms, which is past the int range, hence the long
     * literal.
     */
    static final long MAX_AGE_MS = 30L * 24 * 60 * 60 * 1000;

    private final ImageLoader loader;

    DiskCache(ImageLoader loader, Object unused) {
        this.loader = loader;
    }

    private File fileFor(URI uri) {
        ImageCache cache = loader.bitmapSource;
        return new File(ImageCache.getCacheDir(cache.context), cache.fileNameFor(uri));
    }

    boolean contains(URI uri) {
        return fileFor(uri).exists();
    }

    void refresh(URI uri) {
        fileFor(uri).setLastModified(System.currentTimeMillis());
    }

    void markLoaded(URI uri) {
        refresh(uri);
    }

    void markAccessed(URI uri) {
        refresh(uri);
    }

    void store(URI uri, byte[] bytes) {
        loader.bitmapSource.writeToDisk(uri, bytes);
    }

    static void flush(DiskCache cache) {
        File[] files = ImageCache.getCacheDir(cache.loader.bitmapSource.context).listFiles();
        // listFiles() returns null when the directory is missing or unreadable.
        if (files == null) {
            return;
        }
        long oldest = System.currentTimeMillis() - MAX_AGE_MS;
        for (File file : files) {
            if (file.lastModified() < oldest) {
                file.delete();
            }
        }
    }
}
