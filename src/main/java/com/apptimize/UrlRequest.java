/*
 * Holds one URL string, fixed at construction and read directly.
 */
package com.apptimize;

// A results server URL that the metadata names.
class UrlRequest {
    final String url;

    UrlRequest(String url) {
        this.url = url;
    }
}
