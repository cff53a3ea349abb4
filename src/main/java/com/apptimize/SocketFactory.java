/*
 * Builds a WebSocketConnection for a URI and headers, reporting to the given listener.
 */
package com.apptimize;

import android.util.Pair;

import java.net.URI;
import java.util.List;

interface SocketFactory {
    WebSocketConnection createSocket(URI uri, SocketListener listener, List<Pair<String, String>> headers);
}
