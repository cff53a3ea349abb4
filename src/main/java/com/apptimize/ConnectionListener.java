package com.apptimize;

import org.json.JSONObject;

// Listener of a RealtimeConnection. onClosed() is called once the link is connected.
interface ConnectionListener {
    void onClosed();

    void onMessage(JSONObject message);

    void onDisconnected();
}
