/*
 * Returns a File for the installed APK's path, taken from ApplicationInfo.sourceDir; nothing is
 * opened or checked.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;

// The app's own package file.
final class AppPaths {
    static File get(Context context) {
        return new File(context.getApplicationInfo().sourceDir);
    }
}
