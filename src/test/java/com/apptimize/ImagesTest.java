/*
 * Serves small PNGs from an image server stub and drives ImageLoader and its parts. bitmapSource
 * downloads into the disk cache and fills drawables, and a second loader reads those files back
 * with the server closed. loadInto and fetchFor call back even when an image is missing, uses an
 * unfetched scheme or is already present. Downloads made offline return null, and DiskCache.flush
 * evicts by file age unless an image was marked accessed. BitmapDiffer reports the changed
 * rectangle between consecutive frames. The tests treat drain(), an empty task awaited on the
 * worker, as the point after which queued loads have finished.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ImageServerStub;

// Images named by a task's rules are downloaded from the image server stub, cached on disk and made
// drawables; a later run reads them from disk; screenshots are diffed frame by frame.
@RunWith(RobolectricTestRunner.class)
public class ImagesTest {
    private Context context;
    private ImageServerStub server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = new ImageServerStub();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private ImageLoader newLoader() throws Exception {
        Config config = new Config();
        // Each loader gets its own Config and NetworkStatus, so a second loader shares only the
        // disk cache with the first.
        ImageLoader loader = new ImageLoader(context, new ActivityRunner(), AppContext.worker,
                new NetworkStatus(context, null, config), config);
        drain();
        return loader;
    }

    private static void drain() throws Exception {
        // An empty task awaited with get(); the tests rely on it to know that earlier worker tasks
        // are done.
        AppContext.worker.submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get();
    }

    private static byte[] png(int color) {
        // A 2x2 bitmap filled with one colour; using different colours gives each served URL
        // different bytes.
        Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    // a task whose rules set image properties (the image property names are hidden strings: blank) to the URLs
    private static Task task(String... urls) {
        List<Action> actions = new ArrayList<>();
        for (String url : urls) {
            actions.add(new PropertyAction("", url));
        }
        // A single rule with no attributes carries all the property actions, so every URL belongs
        // to the task.
        final List<Rule> rules = Collections.singletonList(new Rule(new ArrayList<Attribute>(), actions));
        return new Task() {
            public int getVersion() { return 1; }
            public List<Rule> getAllRules() { return rules; }
            public List<UrlRequest> getResultUrls() { return Collections.emptyList(); }
        };
    }

    private File cached(ImageLoader loader, String url) throws Exception {
        // Uses the loader's own fileNameFor, so the test checks the very file the loader writes.
        return new File(ImageCache.getCacheDir(context), loader.bitmapSource.fileNameFor(new URI(url)));
    }

    @Test
    public void imagesAreDownloadedCachedOnDiskAndLaterReadFromDiskBeforeTheCallback() throws Exception {
        String a = server.serve("/a.png", png(Color.RED));
        String b = server.serve("/b.png", png(Color.BLUE));
        ImageLoader first = newLoader();
        first.bitmapSource.load(new URI(a), 0);
        first.bitmapSource.load(new URI(b), 0);
        drain();
        // One request per image, with no retries or duplicates.
        assertEquals(2, server.requestCount());
        assertTrue(cached(first, a).exists() && cached(first, b).exists());
        assertEquals(2, first.drawables.size());

        // With the server closed, anything the second loader gets has to come from disk.
        server.close();
        final ImageLoader second = newLoader();
        final Task task = task(a, b);
        final AtomicBoolean loaded = new AtomicBoolean();
        second.loadInto(task, new Runnable() {
            @Override
            public void run() {
                loaded.set(second.isCached(task.getAllRules()));
            }
        });
        // No drain is needed before this assert: the callback has already run, after both images
        // were read from disk.
        assertTrue(loaded.get());
        assertNotNull(second.createSource().getDrawable(new URI(b)));

        // everything is at hand: the fetch calls back on the main thread without starting the downloader
        final AtomicBoolean called = new AtomicBoolean();
        second.fetchFor(task, new Runnable() {
            @Override
            public void run() {
                called.set(true);
            }
        });
        // fetchFor posts its callback to the main looper, so the looper must be idled before
        // called is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(called.get());
        // The request count is unchanged, so nothing was downloaded again.
        assertEquals(2, server.requestCount());
    }

    @Test
    public void aMissingImageDoesNotStopTheCallback() throws Exception {
        String a = server.serve("/a.png", png(Color.RED));
        ImageLoader loader = newLoader();
        loader.bitmapSource.load(new URI(server.url("/missing.png")), 0);
        drain();
        // A failed download writes no cache file and adds no drawable.
        assertFalse(cached(loader, server.url("/missing.png")).exists());
        assertTrue(loader.drawables.isEmpty());

        final AtomicBoolean called = new AtomicBoolean();
        loader.loadInto(task(server.url("/missing.png"), a), new Runnable() {
            @Override
            public void run() {
                called.set(true);
            }
        });
        // loadInto still calls back when one of the task's images cannot be had.
        assertTrue(called.get());

        // nor does an image of a scheme that the loader doesn't fetch
        final AtomicBoolean fetched = new AtomicBoolean();
        loader.fetchFor(task("ftp://127.0.0.1/c.png"), new Runnable() {
            @Override
            public void run() {
                fetched.set(true);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fetched.get());
    }

    @Test
    public void theCacheIsReadWithoutTheNetworkAndOfflineNothingIsFetched() throws Exception {
        String a = server.serve("/a.png", png(Color.RED));
        ImageLoader loader = newLoader();
        // Before any load there is no file, and readFromDisk gives null instead of touching the
        // network.
        assertNull(loader.bitmapSource.readFromDisk(new URI(a)));
        loader.bitmapSource.load(new URI(a), 0);
        drain();
        assertEquals(1, server.requestCount());
        assertNotNull(loader.bitmapSource.download(new URI(a)));
        // A second download of a cached URL is served without a new request.
        assertEquals(1, server.requestCount());

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Leaving the shadow ConnectivityManager with no active network makes the loader see
        // itself as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertNull(newLoader().bitmapSource.download(new URI(server.serve("/b.png", png(Color.BLUE)))));
        // Offline, the new image is neither fetched nor counted by the server.
        assertEquals(1, server.requestCount());
    }

    @Test
    public void aFlushEvictsTheImagesUnusedForTheMaximumAge() throws Exception {
        String a = server.serve("/a.png", png(Color.RED));
        String b = server.serve("/b.png", png(Color.BLUE));
        ImageLoader loader = newLoader();
        loader.bitmapSource.load(new URI(a), 0);
        loader.bitmapSource.load(new URI(b), 0);
        drain();
        // Backdates both files 1000 ms past DiskCache.MAX_AGE_MS.
        long old = System.currentTimeMillis() - DiskCache.MAX_AGE_MS - 1000;
        // setLastModified returns false when it fails, so the assert guards the setup itself.
        assertTrue(cached(loader, a).setLastModified(old) && cached(loader, b).setLastModified(old));
        // Marking b as accessed is what saves it from the flush, while a is evicted.
        loader.diskCache.markAccessed(new URI(b));
        DiskCache.flush(loader.diskCache);
        assertFalse(cached(loader, a).exists());
        assertTrue(cached(loader, b).exists());
    }

    private static Bitmap frame(int x, int y) {
        // An 8x6 white frame, plus one black pixel when x is 0 or more.
        Bitmap bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        if (x >= 0) {
            bitmap.setPixel(x, y, Color.BLACK);
        }
        return bitmap;
    }

    @Test
    public void theDifferGivesTheChangedRegionOfAFrameAndNoneForAnEqualOne() {
        BitmapDiffer differ = new BitmapDiffer();
        // The first frame has nothing before it, so the whole 8x6 frame is reported.
        assertEquals(new Rect(0, 0, 8, 6), differ.diffFrame(frame(-1, 0)));
        Bitmap changed = frame(5, 2);
        changed.setPixel(2, 4, Color.BLACK);
        // Worked case against the plain white frame: black pixels at (5,2) and (2,4) give left 2,
        // top 2, right 5+1=6, bottom 4+1=5.
        assertEquals(new Rect(2, 2, 6, 5), differ.diffFrame(changed));
        // An identical copy of the last frame changes nothing and gives null.
        assertNull(differ.diffFrame(changed.copy(Bitmap.Config.ARGB_8888, false)));
        // A frame of a different size is reported whole, at its own size of 3x3.
        assertEquals(new Rect(0, 0, 3, 3), differ.diffFrame(Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888)));
    }
}
