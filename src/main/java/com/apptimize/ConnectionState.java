/*
 * Names seven lifecycle phases of a realtime link, from STOPPED through CLOSING.
 */
package com.apptimize;

// The states of a RealtimeConnection.
enum ConnectionState {
    STOPPED,
    STARTING,
    PENDING,
    WAITING_TO_RECONNECT,
    CONNECTING,
    CONNECTED,
    CLOSING
}
