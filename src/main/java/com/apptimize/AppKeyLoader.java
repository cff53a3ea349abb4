/*
 * Reads one string from the app's manifest meta-data into the given config and returns that same
 * config object.
 */
package com.apptimize;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

// Loads the public key of the app key's pairing from the app's manifest meta-data.
final class AppKeyLoader {
    private static final String TAG = AppKeyLoader.class.getSimpleName();
    private static final String PUBLIC_KEY = "";

    static AppKeyConfig load(Context context, AppKeyConfig config) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // An absent meta-data bundle or entry leaves publicKey as it was instead of clearing
            // it.
            if (info.metaData != null && info.metaData.getString(PUBLIC_KEY) != null) {
                config.publicKey = info.metaData.getString(PUBLIC_KEY);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.warn(TAG, "", e);
        }
        return config;
    }
}
