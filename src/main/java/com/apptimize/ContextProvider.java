/*
 * Reads a fixed set of device and app facts into a new map each time it is called, then wraps that
 * map in a new Store.
 */
package com.apptimize;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

// The device's and the app's values that targeting conditions read, as a Store.
final class ContextProvider {
    static Store create(Context context, Config config) {
        Map<String, Object> values = new HashMap<>();
        values.put("deviceModel", AppEnvironment.getDeviceMakeModel());
        values.put("osVersion", Build.VERSION.RELEASE);
        // sdkInt is stored as a boxed int, while osVersion holds the release string.
        values.put("sdkInt", Build.VERSION.SDK_INT);
        values.put("appVersion", AppEnvironment.getAppVersionName(context));
        values.put("packageName", context.getPackageName());
        values.put("sdkVersion", AppEnvironment.getSdkVersion());
        return new Store(values);
    }
}
