/*
 * Opens HttpURLConnections with fixed timeouts, optionally redirecting every request to
 * localServer.
 */
package com.apptimize;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

// Opens the SDK's HTTP connections; a debug build sends them to a local server instead, keeping
// each URL's path and query.
final class HttpTransport {
    private static final int TIMEOUT_MS = 15000;
    private final String localServer;

    HttpTransport() {
        this(null);
    }

    HttpTransport(String localServer) {
        this.localServer = localServer;
    }

    HttpURLConnection open(String url) throws IOException {
        URL target = new URL(url);
        if (localServer != null) {
            // getFile keeps the path and query, and resolving that against localServer swaps in
            // its scheme, host and port; since the path starts with a slash, any path on
            // localServer itself is replaced.
            target = new URL(new URL(localServer), target.getFile());
        }
        HttpURLConnection connection = (HttpURLConnection) target.openConnection();
        // Both connect and read give up after 15 seconds; the connection is returned unconnected,
        // so the caller still sets the method and headers.
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        return connection;
    }
}
