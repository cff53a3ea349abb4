/*
 * send() writes raw bytes and can throw IOException.
 */
package com.apptimize;

import java.io.IOException;

// A WebSocket client: connect() connects, events go to its SocketListener.
interface WebSocketConnection {
    void connect();

    void close();

    void send(byte[] data) throws IOException;
}
