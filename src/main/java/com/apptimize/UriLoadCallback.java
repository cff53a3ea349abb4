/*
 * Only logs, at verbose level, how many drawables the loader holds at the moment it runs, not when
 * it was built.
 */
package com.apptimize;

// Runs when an image asked for by URI (loadUri) is loaded: its drawable is then in the loader's map for the views.
class UriLoadCallback implements Runnable {
    private final ImageLoader loader;

    UriLoadCallback(ImageLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        Logger.verbose(ImageLoader.TAG, "loaded on request: " + loader.drawables.size() + " images");
    }
}
