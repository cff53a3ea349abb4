/*
 * Text frames and binary frames go to separate RealtimeConnection handlers. A close passes its
 * code and reason unchanged to disconnect, so the connection alone decides how to react to it.
 */
package com.apptimize;

// Hands the events of a WebSocketConnection to its RealtimeConnection.
class SocketListener {
    final RealtimeConnection connection;

    SocketListener(RealtimeConnection connection) {
        this.connection = connection;
    }

    void onConnect() {
        connection.onSocketConnected();
    }

    void onMessage(String message) {
        connection.handleTextMessage(message);
    }

    void onMessage(byte[] data) {
        connection.handleBinaryMessage(data);
    }

    void onDisconnect(int code, String reason) {
        connection.disconnect(code, reason);
    }

    void onError(Exception error) {
        connection.onError(error);
    }
}
