/*
 * Wraps the system ConnectivityManager and a connectivity broadcast receiver that is registered on
 * the application context when the object is built.
 */
package com.apptimize;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

// Whether the device can reach the network now; the listener runs when that changes.
final class NetworkStatus {
    private final ConnectivityManager connectivity;

    NetworkStatus(Context context, final Runnable listener, Config config) {
        this.connectivity = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The listener runs on every connectivity broadcast and is given no state, so it has to
        // read isConnected itself.
        context.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                listener.run();
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    boolean isConnected() {
        // Having no ConnectivityManager and having no active network both count as not connected.
        NetworkInfo info = connectivity == null ? null : connectivity.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    boolean isBlocked() {
        return !isConnected();
    }
}
