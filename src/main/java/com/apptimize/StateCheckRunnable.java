/*
 * When run, it locks the connection and starts listening only if the state is still PENDING. The
 * check and the start are atomic with respect to other code synchronizing on the connection.
 */
package com.apptimize;

class StateCheckRunnable implements Runnable {

    final RealtimeConnection connection;

    StateCheckRunnable(RealtimeConnection connection) {
        this.connection = connection;
    }

    @Override
    public void run() {
        synchronized (connection) {
            if (connection.state == ConnectionState.PENDING) {
                connection.startListening();
            }
        }
    }

}
