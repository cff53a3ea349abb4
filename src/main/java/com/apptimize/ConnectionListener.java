/*
 * Three callbacks for a link's lifecycle: connect, each JSON message, disconnect.
 */
package com.apptimize;

import org.json.JSONObject;

// Listener of a RealtimeConnection.
interface ConnectionListener {
    void onConnected();

    void onMessage(JSONObject message);

    void onDisconnected();
}
