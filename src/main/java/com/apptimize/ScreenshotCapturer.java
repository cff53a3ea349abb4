/*
 * screenshot draws the window on the caller's thread and queues a ScreenshotRunnable for this
 * capturer on the executor. captureScreenshot asks the BitmapDiffer for the changed rectangle,
 * crops that region and sends it as base64 PNG together with the frame size and view tree. capture
 * sends a separate image request that names a URI.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Sends the dashboard screenshots of the Activity in front: each frame is diffed against the one before and only the
// changed region goes out, with the view hierarchy. Asks the dashboard for the images that the config names by URI.
class ScreenshotCapturer {
    private static final String TAG = ScreenshotCapturer.class.getSimpleName();

    // Takes the images that the dashboard sends in answer to capture(..).
    interface CaptureListener {
        void onImageResponse(JSONObject imageMessage);
    }

    private final EventReporter reporter;
    private final Executor executor;
    /**
     * The differ is kept across calls so that each frame is compared with the one before.
     */
    private final BitmapDiffer differ = new BitmapDiffer();

    ScreenshotCapturer(EventReporter reporter, Executor executor) {
        this.reporter = reporter;
        this.executor = executor;
    }

    void capture(URI uri) {
        try {
            reporter.sendOrQueue(new JSONObject().put("type", "image").put("uri", uri.toString()));
        } catch (JSONException e) {
            Logger.warn(TAG, String.valueOf(uri), e);
        }
    }

    // Draws the Activity's window on the calling (main) thread; the diff and the send run on the executor.
    void screenshot(Activity activity, JSONArray viewHierarchy) {
        View root = activity.getWindow().getDecorView();
        // A window not yet laid out has zero size, and Bitmap.createBitmap would throw for it, so
        // nothing is captured.
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing happens on the thread that owns the views, so only the finished bitmap crosses
        // to the executor.
        root.draw(new Canvas(bitmap));
        executor.execute(new ScreenshotRunnable(this, activity, bitmap, viewHierarchy));
    }

    void captureScreenshot(Activity activity, Bitmap bitmap, JSONArray viewHierarchy, boolean whole) {
        // diffFrame runs even when the whole frame is wanted, so the differ still sees every
        // frame; whole then replaces its result with the full bitmap.
        Rect changed = differ.diffFrame(bitmap);
        if (whole) {
            changed = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
        // A null rectangle sends nothing.
        if (changed == null) {
            return;
        }
        Bitmap region = Bitmap.createBitmap(bitmap, changed.left, changed.top, changed.width(), changed.height());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect.
        region.compress(Bitmap.CompressFormat.PNG, 100, png);
        try {
            reporter.sendOrQueue(new JSONObject().put("type", "screenshot")
                    .put("activity", activity.getClass().getName())
                    .put("x", changed.left).put("y", changed.top)
                    .put("width", bitmap.getWidth()).put("height", bitmap.getHeight())
                    .put("image", Base64Util.encode(png.toByteArray()))
                    .put("views", viewHierarchy));
        } catch (JSONException e) {
            Logger.warn(TAG, activity.getClass().getName(), e);
        }
    }
}
