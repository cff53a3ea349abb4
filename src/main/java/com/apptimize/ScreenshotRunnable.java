/*
 * Holds an activity, a captured bitmap and a view-hierarchy JSON array, so that a later run passes
 * them unchanged to the capturer's captureScreenshot with the final argument false.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;

import org.json.JSONArray;

class ScreenshotRunnable implements Runnable
{
    final ScreenshotCapturer capturer;
    final Activity activity;
    final Bitmap shotBitmap;
    final JSONArray viewHierarchy;

    ScreenshotRunnable(ScreenshotCapturer capturer, Activity activity, Bitmap bitmap, JSONArray viewHierarchy)
    {
        this.capturer = capturer;
        this.activity = activity;
        shotBitmap = bitmap;
        this.viewHierarchy = viewHierarchy;
    }

    @Override
    public void run()
    {
        capturer.captureScreenshot(activity, shotBitmap, viewHierarchy, false);
    }
}
