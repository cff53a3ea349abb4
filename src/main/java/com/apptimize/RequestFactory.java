/*
 * Socket factory that returns a new DefaultWebSocketConnection on every createSocket call, passing
 * the URI, listener and header name-value pairs straight through.
 */
package com.apptimize;

import android.util.Pair;

import java.net.URI;
import java.util.List;

class RequestFactory implements SocketFactory {
    final ApptimizeInitializer owner;

    RequestFactory(ApptimizeInitializer owner) {
        this.owner = owner;
    }

    @Override
    public WebSocketConnection createSocket(URI uri, SocketListener listener, List<Pair<String, String>> headers) {
        return new DefaultWebSocketConnection(uri, listener, headers);
    }
}
