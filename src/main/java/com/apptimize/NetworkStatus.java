package com.apptimize;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

// Whether the device can reach the network now.
final class NetworkStatus {
    private final ConnectivityManager connectivity;

    NetworkStatus(Context context, Runnable listener, Config config) {
        this.connectivity = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    boolean getConnectivity() {
        NetworkInfo info = connectivity == null ? null : connectivity.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    boolean isBlocked() {
        return !getConnectivity();
    }
}
