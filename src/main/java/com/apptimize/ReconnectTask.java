/*
 * A TimerTask that passes each firing of the timer on to the connection's onReconnectTimer.
 */
package com.apptimize;

import java.util.TimerTask;

class ReconnectTask extends TimerTask {
    final RealtimeConnection connection;

    ReconnectTask(RealtimeConnection connection) {
        this.connection = connection;
    }

    @Override
    public void run() {
        connection.onReconnectTimer();
    }
}
