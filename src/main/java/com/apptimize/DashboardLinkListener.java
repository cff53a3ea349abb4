/*
 * On connect, sends one hello message over the owner's transport, carrying the app key, the device
 * id and the host details. It then pushes the owner's variables and keys. Incoming messages go to
 * the owner's command handler together with the owner's config.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// An EventReporter's listener of its realtime link: greets the dashboard once connected
// and hands the dashboard's commands to the reporter.
class DashboardLinkListener implements ConnectionListener {
    private static final String TAG = DashboardLinkListener.class.getSimpleName();
    final EventReporter owner;

    DashboardLinkListener(EventReporter owner) {
        this.owner = owner;
    }

    @Override
    public void onConnected() {
        try {
            JSONObject hello = new JSONObject();
            hello.put("type", "hello");
            hello.put("appKey", owner.apiKey);
            hello.put("deviceId", owner.deviceId);
            hello.put("device", new HostInfoJson(this));
            owner.transport.send(hello);
        } catch (JSONException e) {
            // A JSONException while building the hello is only logged, and the variables and keys
            // are still sent afterwards.
            Logger.warn(TAG, "", e);
        }
        owner.sendVariables();
        owner.sendKeys();
    }

    @Override
    public void onMessage(JSONObject message) {
        owner.handleCommand(message, owner.config);
    }

    @Override
    public void onDisconnected() {
    }
}
