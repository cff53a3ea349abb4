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

    ScreenshotRunnable(ScreenshotCapturer scap, Activity activity, Bitmap bitmap, JSONArray jsonarray)
    {
        capturer = scap;
        this.activity = activity;
        shotBitmap = bitmap;
        viewHierarchy = jsonarray;
    }

    @Override
    public void run()
    {
        capturer.captureScreenshot(activity, shotBitmap, viewHierarchy, false);
    }
}
