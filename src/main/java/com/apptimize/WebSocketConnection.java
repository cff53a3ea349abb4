package com.apptimize;

import java.io.IOException;

// A WebSocket client: confirmOpen() connects, events go to its SocketListener.
interface WebSocketConnection {
    void confirmOpen();

    void close();

    void send(byte[] data) throws IOException;
}
