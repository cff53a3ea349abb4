/*
 * Under the connection's lock, a STARTING or PENDING connection is moved to WAITING_TO_RECONNECT
 * before openSocket is called; in any other state the event does nothing.
 */
package com.apptimize;

// Opens the socket of a starting RealtimeConnection once its provider lets it.
class SocketEventHandler implements EventHandler {
    final RealtimeConnection connection;

    SocketEventHandler(RealtimeConnection connection) {
        this.connection = connection;
    }

    @Override
    public void onEvent() {
        synchronized (connection) {
            // The check, the state change and openSocket share one lock, so two events cannot both
            // open a socket for the same start.
            if (connection.state == ConnectionState.STARTING || connection.state == ConnectionState.PENDING) {
                connection.state = ConnectionState.WAITING_TO_RECONNECT;
                connection.openSocket();
            }
        }
    }
}
