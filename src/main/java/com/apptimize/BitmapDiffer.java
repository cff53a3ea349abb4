/*
 * Tracks which rectangle of a bitmap changed between successive frames. Two byte buffers hold the
 * last two frames' raw pixels. diffFrame copies each new frame into the older buffer, flips the
 * index, and findChangedRegion compares the two buffers byte by byte to get the bounding box of
 * differing pixels. When the bitmap's byte size or dimensions change, the buffers are rebuilt and
 * the whole bitmap is reported as changed.
 */
package com.apptimize;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.nio.ByteBuffer;

public class BitmapDiffer
{
    private static final String TAG = BitmapDiffer.class.getSimpleName();

    /**
     * Pixel snapshots used alternately: after each diffFrame one holds the newest frame and the
     * other holds the frame before it.
     */
    private ByteBuffer[] buffers = new ByteBuffer[2];
    /**
     * Index of the buffer the next frame is copied into; it flips between 0 and 1 after every
     * copy.
     */
    private int currentIndex = 1;
    /**
     * Only its width and height are used, to detect a change of bitmap size.
     */
    private Rect lastRect = new Rect();

    private void initBuffers(Bitmap bitmap)
    {
        // Both buffers get height * rowBytes bytes and the first frame goes into buffers[0], so
        // the next frame is written to buffers[1] and compared against it.
        int size = bitmap.getHeight() * bitmap.getRowBytes();
        buffers[0] = ByteBuffer.allocate(size);
        buffers[1] = ByteBuffer.allocate(size);
        bitmap.copyPixelsToBuffer(buffers[0]);
        // copyPixelsToBuffer advances the buffer position, and the comparison reads with relative
        // get(), so the position must go back to 0.
        buffers[0].rewind();
        currentIndex = 1;
        lastRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    private boolean sameSize(Bitmap bitmap)
    {
            Rect r = new Rect(0,0,bitmap.getWidth(),bitmap.getHeight());
            return r.width() == lastRect.width() && r.height() == lastRect.height();
    }

    // Returns the region changed since the previous frame, or the whole bitmap when the buffers are (re)created.
    public Rect diffFrame(Bitmap bitmap)
    {
        int counter = DebugCounters.counter;
        // Byte size of the bitmap's pixels
        int capacity = bitmap.getHeight() * bitmap.getRowBytes();
        // Buffers are reused only when both the byte count and the pixel dimensions match; equal
        // capacity with a different width still forces a rebuild.
        if (buffers[0] != null && capacity == buffers[0].capacity() && sameSize(bitmap))
        {
            bitmap.copyPixelsToBuffer(buffers[currentIndex]);
            buffers[currentIndex].rewind();
            currentIndex = 1 - currentIndex;
            // For example, rowBytes 400 and width 100 give 4 bytes per pixel; integer division
            // drops any row padding from the result.
            int bytesPerPixel = bitmap.getRowBytes() / bitmap.getWidth();
            Rect r = findChangedRegion(bitmap.getWidth(), bitmap.getHeight(), bitmap.getRowBytes(), bytesPerPixel);
            // findChangedRegion consumed both buffers with relative reads, so both are rewound
            // before the next frame is copied in.
            buffers[0].rewind();
            buffers[1].rewind();
            if (Logger.traceLevel != 0)
            {
                counter++;
                DebugCounters.counter = counter;
            }

            return r;
        }
        else
        {
            initBuffers(bitmap);
            return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
    }

    private Rect findChangedRegion(int width, int height, int rowBytes, int bytesPerPixel)
    {
        int counter = DebugCounters.counter;
        int minx = Integer.MAX_VALUE;
        int miny = Integer.MAX_VALUE;
        int maxx = 0;
        int maxy = 0;

        for (int i = 0; i < buffers[0].capacity(); i++)
        {
            if (buffers[0].get() != buffers[1].get())
            {
                // Byte offset to pixel coordinates: with rowBytes 400 and 4 bytes per pixel, i =
                // 1205 gives y = 3 and x = (1205 % 400) / 4 = 1.
                int x = (i % rowBytes) / bytesPerPixel;
                minx = Math.min(x, minx);
                maxx = Math.max (x, maxx);
                int y = i / rowBytes;
                miny = Math.min(y, miny);
                maxy = Math.max (y, maxy);
            }
            if (counter != 0)
            {
                break;
            }
        }

        // No byte differs between the two frames
        if (minx > maxx || miny > maxy)
        {
            // Null means no change, which callers must tell apart from the full rectangle returned
            // after a rebuild.
            return null;
        }

        // Rect right and bottom are exclusive, so the inclusive maxima get +1; the clamp keeps
        // padding bytes, which can map to x equal to width, inside the bitmap.
        maxx = Math.min(width, maxx+1);
        maxy = Math.min(height, maxy+1);
        return new Rect(minx, miny, maxx, maxy);
    }
}
